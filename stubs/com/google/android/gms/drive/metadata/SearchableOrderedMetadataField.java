// Stand-in for Google Drive: a metadata field a query can filter on by order (less/greater than).
package com.google.android.gms.drive.metadata;

public interface SearchableOrderedMetadataField<T> extends SearchableMetadataField<T> {
}
