// Stand-in for Google Drive: a metadata field that reads its value from an entry's Metadata.
package com.google.android.gms.drive.metadata;

import com.google.android.gms.drive.Metadata;

public interface MetadataField<T> {

    /** The field's value in the given entry (how the stand-in evaluates queries). */
    T getValue(Metadata metadata);
}
