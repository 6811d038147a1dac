// Stand-in for Google Drive: the order of query results, as a comparator of their metadata.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.SortableMetadataField;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Drive's SortOrder only describes the order and the query service applies it, whereas this stub
 * sorts locally as a Comparator over Metadata.
 */
public class SortOrder implements Comparator<Metadata> {

    private final List<SortableMetadataField> fields;
    private final List<Boolean> ascending;

    private SortOrder(Builder builder) {
        this.fields = new ArrayList<>(builder.fields);
        this.ascending = new ArrayList<>(builder.ascending);
    }

    /** Compares by each sort field in turn; a missing value sorts first. */
    @Override
    @SuppressWarnings("unchecked")
    public int compare(Metadata left, Metadata right) {
        for (int i = 0; i < fields.size(); i++) {
            Comparable a = (Comparable) fields.get(i).getValue(left);
            Comparable b = (Comparable) fields.get(i).getValue(right);
            int result = a == null ? (b == null ? 0 : -1) : (b == null ? 1 : a.compareTo(b));
            if (result != 0) return ascending.get(i) ? result : -result;
        }
        return 0;
    }

    public static class Builder {

        private final List<SortableMetadataField> fields = new ArrayList<>();
        private final List<Boolean> ascending = new ArrayList<>();

        public Builder addSortAscending(SortableMetadataField sortField) {
            fields.add(sortField);
            ascending.add(true);
            return this;
        }

        public Builder addSortDescending(SortableMetadataField sortField) {
            fields.add(sortField);
            ascending.add(false);
            return this;
        }

        public SortOrder build() {
            return new SortOrder(this);
        }
    }
}
