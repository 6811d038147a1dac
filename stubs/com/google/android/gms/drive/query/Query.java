// Stand-in for Google Drive: the filters and sort order of a children query.
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;

public class Query {

    private final Filter filter;
    private final SortOrder sortOrder;

    private Query(Filter filter, SortOrder sortOrder) {
        this.filter = filter;
        this.sortOrder = sortOrder;
    }

    /** All added filters joined by "and"; null when none was added. */
    public Filter getFilter() {
        return filter;
    }

    /** Null when none was set. */
    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public static class Builder {

        private final List<Filter> filters = new ArrayList<>();
        private SortOrder sortOrder;

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Builder setSortOrder(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Query build() {
            Filter all = null;
            if (!filters.isEmpty()) {
                all = Filters.and(filters.get(0), filters.subList(1, filters.size()).toArray(new Filter[0]));
            }
            return new Query(all, sortOrder);
        }
    }
}
