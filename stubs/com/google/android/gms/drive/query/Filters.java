// Stand-in for Google Drive: builds query conditions, evaluated on the local stand-in drive.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.SearchableMetadataField;
import com.google.android.gms.drive.metadata.SearchableOrderedMetadataField;

public class Filters {

    public static <T> Filter eq(final SearchableMetadataField<T> field, final T value) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                T actual = field.getValue(metadata);
                return value == null ? actual == null : value.equals(actual);
            }
        };
    }

    public static <T extends Comparable<T>> Filter greaterThan(final SearchableOrderedMetadataField<T> field, final T value) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                T actual = field.getValue(metadata);
                return actual != null && actual.compareTo(value) > 0;
            }
        };
    }

    public static Filter and(final Filter filter, final Filter... additionalFilters) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                if (!filter.matches(metadata)) return false;
                for (Filter f : additionalFilters) {
                    if (!f.matches(metadata)) return false;
                }
                return true;
            }
        };
    }

    public static Filter or(final Filter filter, final Filter... additionalFilters) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                if (filter.matches(metadata)) return true;
                for (Filter f : additionalFilters) {
                    if (f.matches(metadata)) return true;
                }
                return false;
            }
        };
    }
}
