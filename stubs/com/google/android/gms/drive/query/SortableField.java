// Stand-in for Google Drive: the metadata fields the app sorts query results by.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.SortableMetadataField;

import java.util.Date;

public class SortableField {

    /**
     * This stub offers only MODIFIED_DATE, whereas Drive's class also offers TITLE and other
     * dates.
     */
    public static final SortableMetadataField<Date> MODIFIED_DATE = new SortableMetadataField<Date>() {
        @Override
        public Date getValue(Metadata metadata) {
            return metadata.getModifiedDate();
        }
    };
}
