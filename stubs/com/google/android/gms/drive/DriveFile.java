// Stand-in for Google Drive: a file in the local stand-in drive.
package com.google.android.gms.drive;

public interface DriveFile extends DriveResource {

    int MODE_READ_ONLY = 268435456;
}
