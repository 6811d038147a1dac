// Stand-in for Google Drive: a metadata field query results can be sorted by.
package com.google.android.gms.drive.metadata;

public interface SortableMetadataField<T> extends MetadataField<T> {
}
