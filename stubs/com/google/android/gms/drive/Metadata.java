// Stand-in for Google Drive: title, mime type, times and parent of an entry in the local stand-in drive.
package com.google.android.gms.drive;

import java.util.Date;

public class Metadata {

    private final DriveId driveId;
    final String parentId;
    private final String title;
    private final String mimeType;
    private final Date createdDate;
    private final Date modifiedDate;

    Metadata(DriveId driveId, String parentId, String title, String mimeType, Date createdDate, Date modifiedDate) {
        this.driveId = driveId;
        this.parentId = parentId;
        this.title = title;
        this.mimeType = mimeType;
        this.createdDate = createdDate;
        this.modifiedDate = modifiedDate;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean isFolder() {
        return DriveFolder.MIME_TYPE.equals(mimeType);
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }
}
