/*
 * Rewrites absolute URLs so that one local server answers for every host. The property is read on
 * each call, so setting or clearing it takes effect at once.
 */
package com.obvarex.util;

/**
 * The one setting that points the program at another server. The system property
 * {@value #PROPERTY} (for example "http://127.0.0.1:8765") names a server that stands in for every
 * web host the code names; unset, each address stays as the code wrote it.
 */
public class ServerAddress {

    public static final String PROPERTY = "dirttracks.server";

    /**
     * Returns url unchanged while the setting is unset. Otherwise the host and path move under the
     * named server, the host becoming the first path segment: "http://app.example/dt/jspp/" gives
     * "http://127.0.0.1:8765/app.example/dt/jspp/".
     */
    public static String url(String url) {
        String server = System.getProperty(PROPERTY);
        // An empty value counts as unset.
        if (server == null || server.length() == 0) {
            return url;
        }
        // Everything up to and including the first "://" is dropped, so the server's own scheme
        // replaces both http and https.
        return server + "/" + url.substring(url.indexOf("://") + 3);
    }

}
