// Stand-in for Google Drive: the bytes of a file, read or written through streams.
package com.google.android.gms.drive;

import java.io.InputStream;
import java.io.OutputStream;

public interface DriveContents {

    InputStream getInputStream();

    OutputStream getOutputStream();
}
