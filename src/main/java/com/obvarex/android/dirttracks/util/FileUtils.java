package com.obvarex.android.dirttracks.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Methods for accessing the filesystem and file media.
 */
public class FileUtils {

  private static final String SDCARD_TOP_DIR = "dirtTracks";

  /**
   * Tells whether the given file is an existing directory.
   */
  public static boolean isExistingDirectory(File directory) {
    return directory.exists() && directory.isDirectory();
  }

  /**
   * Ensures the given directory is created on the file system. If the directory cannot be created returns false.
   */
  public static boolean ensureDirectory(File directory) {
    // A plain file at this path fails the check. mkdirs then fails as well, so the result is
    // false.
    if (isExistingDirectory(directory)) {
      return true;
    }
    return directory.mkdirs();
  }

  public static File getImagesDirectory() {
    return new File(getStoragePath("images"));
  }

  /**
   * The result always starts with a separator: buildPath("images") gives "/dirtTracks/images",
   * ready to append to a root path.
   */
  public static String buildPath(String... subDirs) {
    StringBuilder path = new StringBuilder();
    path.append(File.separatorChar).append(SDCARD_TOP_DIR);
    for (String dir : subDirs) {
      path.append(File.separatorChar).append(dir);
    }
    return path.toString();
  }

  public static String getStoragePath(String... subDirs) {
    // External storage root plus buildPath, e.g. <root>/dirtTracks/images.
    return Environment.getExternalStorageDirectory() + FileUtils.buildPath(subDirs);
  }

  /**
   * Asks the media scanner to index the file so other apps, such as a gallery, can see it.
   */
  public static void notifyMediaScanner(Context context, Uri fileUri) {
    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    mediaScanIntent.setData(fileUri);
    context.sendBroadcast(mediaScanIntent);
  }
}
