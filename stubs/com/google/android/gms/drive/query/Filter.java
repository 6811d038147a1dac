// Stand-in for Google Drive: a query condition on an entry's metadata.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter {

    /** Whether the entry meets the condition (how the stand-in evaluates queries). */
    boolean matches(Metadata metadata);
}
