/*
 * Turns typed calls into asynchronous HTTP requests whose results come back on a Handler. Every
 * server request funnels through post and sendRequest, which share one static OkHttpClient.
 * Replies arrive on an OkHttp background thread and are passed on only as Messages, so handler
 * code runs on the handler's own thread. The handler is read when each request is sent, so a later
 * setHandler does not redirect replies already in flight. The only state a reply changes is the
 * upload token, stored by a successful reply 83 and read through getToken.
 */
package com.obvarex.android.dirttracks;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obvarex.android.dirttracks.bean.GroupBean;
import com.obvarex.android.dirttracks.bean.LocationBean;
import com.obvarex.android.dirttracks.bean.ResponseBean;
import com.obvarex.android.dirttracks.bean.ReviewBean;
import com.obvarex.android.dirttracks.bean.SharedRouteBean;
import com.obvarex.util.ServerAddress;
import com.obvarex.util.UrlUtils;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.common.Zone;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client of the app maker's web server (DirtUtils.getBaseUrl). Each request is a POST of a JSON
 * object to the base URL plus the request's name, answered by a JSON ResponseBean. The reply goes to
 * the handler that was set when the request was made, as a Message whose what names the request
 * (given at each method) and whose obj is the ResponseBean; 198 when the reply cannot be parsed, 199
 * when the server cannot be reached. Requests made with no handler set are still sent.
 */
public class ServerApi {

    /**
     * One client for all instances, so every screen's requests share its connection pool and
     * threads.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final String GEOCODE_URL = "https://maps.googleapis.com/maps/api/geocode/json?latlng=";
    private static final String UPLOAD_HOST = "http://upload-na0.qiniup.com";

    /**
     * Read once at construction, so this object keeps posting to the same base even if
     * DirtUtils.getBaseUrl would later return another.
     */
    private final String baseUrl;
    /**
     * May stay null; deliver then drops the reply.
     */
    private Handler handler;
    /**
     * Null until a successful reply 83 arrives.
     */
    private String token;

    public ServerApi(Context context) {
        baseUrl = DirtUtils.getBaseUrl(context);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /** Reply 96; the first argument is whatever the caller identifies the purchase by. */
    public void uploadPayment(String payer, String appNameEn, String appVersion, String sku, float price) {
        JSONObject body = new JSONObject();
        body.put("pyr", payer);
        body.put("app", appNameEn);
        body.put("ver", appVersion);
        body.put("sku", sku);
        body.put("prc", price);
        post("payment", body, 96);
    }

    /**
     * Reply 78: message is a JSON array of the routes shared to the group (0 = global) after
     * latestShareTime, newest first while the cursor is at most 1000, else oldest first.
     */
    public void requestSharedRoutes(long groupId, long latestShareTime) {
        JSONObject body = new JSONObject();
        body.put("sgid", groupId);
        body.put("sht", latestShareTime);
        post("sharedRoutes", body, 78);
    }

    /** Reply 79: message is a JSON array of StarsReviewsBean for the group's routes. */
    public void requestStarsReviews(long groupId) {
        JSONObject body = new JSONObject();
        body.put("sgid", groupId);
        post("starsReviews", body, 79);
    }

    /** Reply 58: records number is the count of routes changed. */
    public void updateSharedRoute(long srid, String aid, String name, String desc, int type) {
        JSONObject body = new JSONObject();
        body.put("srid", srid);
        body.put("aid", aid);
        body.put("rnm", name);
        body.put("dsc", desc);
        body.put("rtp", type);
        post("updateRoute", body, 58);
    }

    /** Reply 92: records number is the count of routes deleted. */
    public void deleteMySharedRoute(String aid, long srid) {
        JSONObject body = new JSONObject();
        body.put("aid", aid);
        body.put("srid", srid);
        post("deleteRoute", body, 92);
    }

    /** Reply 80: with records number 1, message is the SharedRouteBean with points, markers, photos. */
    public void getRouteDetailsById(long srid) {
        JSONObject body = new JSONObject();
        body.put("srid", srid);
        post("routeDetails", body, 80);
    }

    /** Reply 84; star is "1" to star the route, "-1" to take the star back. */
    public void postRateRoute(long srid, String star, String aid) {
        JSONObject body = new JSONObject();
        body.put("srid", srid);
        body.put("str", star);
        body.put("aid", aid);
        post("rateRoute", body, 84);
    }

    /** Reply 87: message is a JSON array of the route's ReviewBeans made after cursor. */
    public void getSharedRouteReviews(long srid, long cursor) {
        JSONObject body = new JSONObject();
        body.put("srid", srid);
        body.put("mkt", cursor);
        post("reviews", body, 87);
    }

    /** Reply 86. */
    public void uploadGroupRouteReview(ReviewBean review) {
        // The bean is serialized as it is, so its @JSONField names (srid, aid, mnm, txt, mkt)
        // become the body keys.
        post("uploadReview", review, 86);
    }

    /** Reply 74. */
    public void uploadGroup(GroupBean group) {
        // The whole GroupBean is the body, with all its @JSONField keys including "pwd".
        post("uploadGroup", group, 74);
    }

    /** Reply 75. */
    public void joinGroup(GroupBean group) {
        post("joinGroup", group, 75);
    }

    /** Taken by sendRequest with the group to leave. */
    public static String getLeaveGroupUrl() {
        // Built from the static base URL rather than an instance's baseUrl, so a caller can get it
        // without a ServerApi object.
        return UrlUtils.concat(DirtUtils.getBaseUrl(null), "leaveGroup");
    }

    /** Posts body as JSON to url; the reply comes back as what. */
    public void sendRequest(String url, Object body, int what) {
        // fastjson serializes the body, so a JSONObject goes out as its own keys and a bean goes
        // out under its @JSONField names.
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(JSON_TYPE, JSON.toJSONString(body))).build();
        // Copied before enqueue, so the callback uses the handler current at send time even if
        // setHandler runs while the call is in flight.
        final Handler target = handler;
        final int replyWhat = what;
        // enqueue returns at once; both callbacks run on OkHttp's dispatcher thread, never on the
        // caller's thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("DirtTracks", "ServerApi: request " + replyWhat + " failed", e);
                // Sent as 199 with a null obj, because the request never got an answer.
                deliver(target, 199, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBean bean;
                try {
                    // A body that is not JSON makes fastjson throw a RuntimeException, which is
                    // handled as 198. An IOException while reading the body counts as unreachable
                    // and is sent as 199.
                    bean = JSON.parseObject(response.body().string(), ResponseBean.class);
                } catch (IOException e) {
                    deliver(target, 199, null);
                    return;
                } catch (RuntimeException e) {
                    bean = null;
                } finally {
                    // finally closes the response on every path, including the early return, so
                    // the connection goes back to the pool.
                    response.close();
                }
                if (bean == null) {
                    deliver(target, 198, null);
                    return;
                }
                // Only a successful token reply stores the token. An error reply 83 still reaches
                // the handler but leaves any earlier token in place.
                if (replyWhat == 83 && bean.getErrorCode() == 0) {
                    token = bean.getMessage();
                }
                // Server-side errors (errorCode not 0) are delivered under the request's own what,
                // so the handler must check getErrorCode.
                deliver(target, replyWhat, bean);
            }
        });
    }

    /** Reply 97: records number is the count of positions held for the broadcast. */
    public void uploadLivePosition(String account, long liveBeginTime, LocationBean location) {
        JSONObject body = new JSONObject();
        body.put("aid", account);
        body.put("bgt", liveBeginTime);
        body.put("loc", location);
        // The LocationBean nests as an object under "loc", with its lat/lng/alt/spd/brg/acc/tim
        // keys.
        post("livePosition", body, 97);
    }

    /** Reply 98: records number 1 when the broadcast was saved, 0 when not. */
    public void doLiveBroadcast(int type, String encryptedText) {
        JSONObject body = new JSONObject();
        body.put("typ", type);
        body.put("enc", encryptedText);
        post("liveBroadcast", body, 98);
    }

    /**
     * Reply 90 with the geocoding service's JSONObject, or null when it could not be had, so the
     * caller goes on with its own country.
     */
    public void getGroupCountry(double lat, double lng) {
        // lat and lng are appended through Java's double-to-string conversion, which always uses a
        // dot, giving for example 12.5,-3.25.
        String url = ServerAddress.url(GEOCODE_URL) + lat + "," + lng + "&key=YOUR_API_KEY";
        // Captured at send time, as in sendRequest.
        final Handler target = handler;
        httpClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure also comes back as 90 with a null obj, not as 199.
                deliver(target, 90, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject reply = null;
                try {
                    // The body is parsed as a plain JSONObject, not a ResponseBean; a body that is
                    // not JSON is logged and delivered as null.
                    reply = JSON.parseObject(response.body().string());
                } catch (IOException | RuntimeException e) {
                    Log.e("DirtTracks", "ServerApi: geocoding reply", e);
                } finally {
                    response.close();
                }
                deliver(target, 90, reply);
            }
        });
    }

    /** Reply 83; the upload token is then had from getToken. */
    public void fetchToken() {
        post("uploadToken", new JSONObject(), 83);
    }

    public String getToken() {
        return token;
    }

    /** The zone that photo uploads go to, following the server setting. */
    public static Zone getUploadZone() {
        String url = ServerAddress.url(UPLOAD_HOST);
        // When ServerAddress.url leaves the address unchanged, the library's predefined zone for
        // that host is used.
        if (url.equals(UPLOAD_HOST)) {
            return FixedZone.zoneNa0;
        }
        // Otherwise everything after the first "://" becomes the zone's single upload host, so the
        // scheme is dropped while any port or path is kept.
        return new FixedZone(new String[]{url.substring(url.indexOf("://") + 3)});
    }

    /** Reply 82: message is the new shared route id. */
    public void uploadRouteToShare(SharedRouteBean route) {
        post("uploadRoute", route, 82);
    }

    /** Reply 85: records number 1 for a new share, 0 when it was shared there before. */
    public void shareRouteWithGroup(long srid, long groupId) {
        JSONObject body = new JSONObject();
        body.put("srid", srid);
        body.put("sgid", groupId);
        post("shareRoute", body, 85);
    }

    /**
     * Every server request except geocoding goes through here.
     */
    private void post(String name, Object body, int what) {
        sendRequest(UrlUtils.concat(baseUrl, name), body, what);
    }

    private static void deliver(Handler target, int what, Object obj) {
        // With no handler the reply is dropped; the request itself has already been sent.
        if (target != null) {
            target.obtainMessage(what, obj).sendToTarget();
        }
    }
}
