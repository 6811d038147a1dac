// Stand-in for Google Drive: the metadata fields the app filters queries on.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.SearchableMetadataField;
import com.google.android.gms.drive.metadata.SearchableOrderedMetadataField;

import java.util.Date;

public class SearchableField {

    public static final SearchableMetadataField<String> TITLE = new SearchableMetadataField<String>() {
        @Override
        public String getValue(Metadata metadata) {
            return metadata.getTitle();
        }
    };

    public static final SearchableMetadataField<String> MIME_TYPE = new SearchableMetadataField<String>() {
        @Override
        public String getValue(Metadata metadata) {
            return metadata.getMimeType();
        }
    };

    /** The stand-in drive has no trash: every entry reads as not trashed. */
    public static final SearchableMetadataField<Boolean> TRASHED = new SearchableMetadataField<Boolean>() {
        @Override
        public Boolean getValue(Metadata metadata) {
            return Boolean.FALSE;
        }
    };

    public static final SearchableOrderedMetadataField<Date> MODIFIED_DATE = new SearchableOrderedMetadataField<Date>() {
        @Override
        public Date getValue(Metadata metadata) {
            return metadata.getModifiedDate();
        }
    };
}
