// Stand-in for Google Drive: the id of an entry in the local stand-in drive.
package com.google.android.gms.drive;

public class DriveId {

    private static final String PREFIX = "DriveId:";

    final String resourceId;

    DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public DriveFile asDriveFile() {
        return new DriveFile() {
            @Override
            public DriveId getDriveId() {
                return DriveId.this;
            }
        };
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder() {
            @Override
            public DriveId getDriveId() {
                return DriveId.this;
            }
        };
    }

    public String encodeToString() {
        // Raw resource id after the prefix, unlike Drive's encoded binary form.
        return PREFIX + resourceId;
    }

    @Override
    public String toString() {
        return encodeToString();
    }
}
