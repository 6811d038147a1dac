// Stand-in for Google Drive: a file or folder, known by its DriveId.
package com.google.android.gms.drive;

public interface DriveResource {

    DriveId getDriveId();
}
