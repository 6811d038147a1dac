// Stand-in for Google Drive: a metadata field a query can filter on.
package com.google.android.gms.drive.metadata;

public interface SearchableMetadataField<T> extends MetadataField<T> {
}
