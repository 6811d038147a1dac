package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;

import java.io.IOException;
import okio.Source;

/**
 * RequestHandler allows you to add your own Picasso behavior while still getting to take advantage
 * of the benefits of Picasso. You are responsible for implementing the loading mechanism.
 */
public abstract class RequestHandler {
  /**
   * Holds exactly one of a decoded bitmap or a source to decode, plus where it was loaded from.
   */
  public static final class Result {
    private final Picasso.LoadedFrom loadedFrom;
    private final Bitmap bitmap;
    private final Source source;
    private final int exifOrientation;

    public Result(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
      // The public constructors always pass an EXIF orientation of 0.
      this(Utils.checkNotNull(bitmap, "bitmap == null"), null, loadedFrom, 0);
    }

    public Result(Source source, Picasso.LoadedFrom loadedFrom) {
      this(null, Utils.checkNotNull(source, "source == null"), loadedFrom, 0);
    }

    Result(Bitmap bitmap, Source source, Picasso.LoadedFrom loadedFrom,
        int exifOrientation) {
      // Exactly one of bitmap and source must be non-null. Both or neither throws an
      // AssertionError.
      if (!((bitmap != null) ^ (source != null))) {
        throw new AssertionError();
      }
      this.bitmap = bitmap;
      this.source = source;
      this.loadedFrom = Utils.checkNotNull(loadedFrom, "loadedFrom == null");
      this.exifOrientation = exifOrientation;
    }

    /** A bitmap result. Mutually exclusive with {@link #getSource()}. */
    public Bitmap getBitmap() {
      return bitmap;
    }

    /** A stream result. Mutually exclusive with {@link #getBitmap()}. */
    public Source getSource() {
      return source;
    }

    public Picasso.LoadedFrom getLoadedFrom() {
      return loadedFrom;
    }

    int getExifOrientation() {
      return exifOrientation;
    }
  }

  public abstract boolean canHandleRequest(Request data);

  /**
   * Whether or not this {@link RequestHandler} supports replaying the load should it fail and
   * needs to be retried. By default, this is {@code false}.
   */
  boolean supportsReplay() {
    return false;
  }

  /**
   * Perform the work necessary to load the bitmap for the given request.
   */
  public abstract Result load(Request request, int networkPolicy) throws IOException;

  /**
   * With these defaults a handler is never retried unless a subclass overrides them.
   */
  int getRetryCount() {
    return 0;
  }

  boolean shouldRetry(boolean airplaneMode, NetworkInfo info) {
    return false;
  }

  static BitmapFactory.Options createBitmapOptions(Request data) {
    final boolean justBounds = data.hasSize();
    final boolean hasConfig = data.config != null;
    // Stays null when none of bounds-only, a config or data.purgeable is requested, so callers must accept
    // null options.
    BitmapFactory.Options options = null;
    if (justBounds || hasConfig||data.purgeable) {
      options = new BitmapFactory.Options();
      options.inJustDecodeBounds = justBounds;
      // Both legacy decode flags follow data.purgeable together.
      options.inInputShareable = data.purgeable;
      options.inPurgeable = data.purgeable;
      if (hasConfig) {
        options.inPreferredConfig = data.config;
      }
    }


    return options;
  }

  static boolean requiresInSampleSize(BitmapFactory.Options options) {
    return options != null && options.inJustDecodeBounds;
  }

  static void calculateInSampleSize(int reqWidth, int reqHeight, BitmapFactory.Options options,
      Request request) {
    // Reads outWidth and outHeight, so a bounds-only decode must already have filled these
    // options.
    calculateInSampleSize(reqWidth, reqHeight, options.outWidth, options.outHeight, options,
        request);
  }

  static void calculateInSampleSize(int reqWidth, int reqHeight, int width, int height,
      BitmapFactory.Options options, Request request) {
    int sampleSize = 1;
    // The sample size stays 1 when the image already fits, so images are never scaled up.
    if (height > reqHeight || width > reqWidth) {
      // A zero requested dimension means only the other dimension limits the size.
      if (reqHeight == 0) {
        sampleSize = (int) Math.floor((float) width / (float) reqWidth);
      } else if (reqWidth == 0) {
        sampleSize = (int) Math.floor((float) height / (float) reqHeight);
      } else {
        final int heightRatio = (int) Math.floor((float) height / (float) reqHeight);
        final int widthRatio = (int) Math.floor((float) width / (float) reqWidth);
        // For a 4000x3000 image and a 1000x1000 target, the ratios are 4 and 3. Max gives 4
        // (1000x750, fits inside) and min gives 3 (1333x1000, covers it). A ratio of 0 is decoded
        // as 1.
        sampleSize = request.centerInside ? Math.max(heightRatio, widthRatio) : Math.min(heightRatio, widthRatio);
      }
    }
    options.inSampleSize = sampleSize;
    // Cleared so the same options can drive the real decode after the bounds pass.
    options.inJustDecodeBounds = false;
  }
}
