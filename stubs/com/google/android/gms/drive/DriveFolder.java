// Stand-in for Google Drive: a folder in the local stand-in drive.
package com.google.android.gms.drive;

public interface DriveFolder extends DriveResource {

    String MIME_TYPE = "application/vnd.google-apps.folder";
}
