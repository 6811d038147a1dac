/*
 * Tests the photo gallery and the track screen's photo pager against a MediaStore images table
 * held in an in-memory SQLite database, served by a provider registered under the "media"
 * authority. setUp writes four small JPEGs taken one minute apart, starting one minute before
 * BEGIN, so three of them fall inside the ten-minute span that PhotoActivity gets through its
 * photoParams extra (begin, end, start index). Tests open the gallery directly or from
 * RoutePhotoActivity2's menu, delete through the confirm dialog, and check the rows left, the
 * thumbnail strip, the time shown and the result returned on back. Further tests cover a listed
 * file that no longer exists and pinch and drag on a zoomed photo.
 */
package com.obvarex.android.dirttracks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** A track's photos in the gallery, one of them deleted. */
@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {

    /**
     * BEGIN is the track start in milliseconds; MIN is one minute in milliseconds, used to space
     * the taken times.
     */
    private static final long BEGIN = 1500000000000L, MIN = 60000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<PhotoActivity> controller;

    /** The images table of MediaStore's provider, in an in-memory database. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so that the helpers and the tests reach the table the provider created. It is
         * replaced each time onCreate runs, which happens on each setUp.
         */
        static SQLiteDatabase images;

        @Override
        public boolean onCreate() {
            // A null path gives a new in-memory database, so no rows carry over from one test to
            // the next.
            images = SQLiteDatabase.create(null);
            images.execSQL("create table images(_id integer primary key, datetaken integer, _data text, orientation integer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI is ignored: every query goes to the one table, and the caller's projection,
            // selection and order are passed through.
            return images.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return images.delete("images", selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Insert and update do nothing here; rows are added only through the static helpers
            // below.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        /** Lists the file in the images table, taken at the given time. */
        public static void add(long id, long taken, File file) {
            ContentValues row = new ContentValues();
            row.put("_id", id);
            row.put("datetaken", taken);
            row.put("_data", file.getPath());
            row.put("orientation", 0);
            images.insert("images", null, row);
        }

        /** Writes a small JPEG to the file and lists it. */
        public static File addJpeg(long id, long taken, File jpg) throws IOException {
            // Creates DCIM/Camera on first use. The return value is not checked, because the
            // directory may already exist.
            jpg.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(jpg)) {
                // A blank 40 by 30 bitmap compressed at quality 80 gives a real file that can be
                // decoded.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            add(id, taken, jpg);
            return jpg;
        }
    }

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // three photos taken during the track, one before it
        for (int i = 0; i < 4; i++) {
            // i runs from 0 to 3, giving ids 11 to 14 taken at BEGIN - MIN, BEGIN, BEGIN + MIN and
            // BEGIN + 2 MIN. For example, i = 0 gives id 11 at BEGIN - 60000, before the span, so
            // only ids 12, 13 and 14 are expected in the gallery.
            MediaProvider.addJpeg(11 + i, BEGIN + (i - 1) * MIN, new File(dir, "IMG_" + i + ".jpg"));
        }
    }

    @After
    public void tearDown() {
        // controller is set only by tests that build a PhotoActivity; the others leave it null.
        if (controller != null) controller.pause().stop().destroy();
    }

    private PhotoActivity open(long index) {
        Intent intent = new Intent(app, PhotoActivity.class)
                .putExtra("com.obvarex.android.dirttracks.photoParams", new long[]{BEGIN, BEGIN + 10 * MIN, index});
        controller = Robolectric.buildActivity(PhotoActivity.class, intent).setup();
        // Runs the work posted during setup, so the list is loaded before the caller asserts on
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static String photoTime(PhotoActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvPhotoTime)).getText().toString();
    }

    private static void confirmDelete(PhotoActivity activity) {
        activity.findViewById(R.id.ivDelete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the deletion posts, so the strip and the shown photo are up to date when
        // the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int photosLeft() {
        // Counts rows straight from the table, independent of what the activity displays.
        Cursor c = MediaProvider.images.rawQuery("select count(*) from images", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void photoDeletedFromTheGalleryLeavesMediaStoreAndTheStrip() {
        PhotoActivity activity = open(1);
        LinearLayout gallery = activity.findViewById(R.id.llGallery);
        // The three photos in the span are shown, and index 1 is id 13, taken at BEGIN + MIN.
        assertEquals(3, gallery.getChildCount());
        assertEquals(DirtUtils.formatTimestamp(BEGIN + MIN, 16), photoTime(activity));

        confirmDelete(activity);

        // Four rows minus the one deleted. The row from before the span is still counted.
        assertEquals(3, photosLeft());
        // Id 13 is the photo at index 1, the one on screen when delete was pressed.
        Cursor c = MediaProvider.images.rawQuery("select _id from images where _id=13", null);
        assertEquals(0, c.getCount());
        c.close();
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.tvToast);
        assertEquals(app.getString(R.string.delete_photo_ok), toast.getText().toString());
        // the next photo takes the deleted one's place, in the strip and on screen
        assertEquals(2, gallery.getChildCount());
        // The view found by id 10001 must now be the second child, so thumbnail ids follow the new
        // positions after a removal.
        assertEquals(gallery.getChildAt(1), activity.findViewById(10001));
        assertEquals(DirtUtils.formatTimestamp(BEGIN + 2 * MIN, 16), photoTime(activity));

        activity.findViewById(R.id.ivBack).performClick();
        assertTrue(activity.isFinishing());
        // Result code 10 with the photoIndex extra reports the index on screen when leaving, which
        // here is still 1.
        assertEquals(10, shadowOf(activity).getResultCode());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("com.obvarex.android.dirttracks.photoIndex", -1));
    }

    /** The track screen of a ten-minute route, whose time span holds the photos. */
    private static ActivityController<RoutePhotoActivity2> openTrackScreen(TrackDatabase db) {
        // Registers Picasso's provider under this authority so that Picasso can start up when the
        // track screen loads its thumbnails.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.obvarex.android.dirttracks.com.squareup.picasso");
        db.open();
        long rid = db.insertRoute("Ridge");
        // A finished route running from BEGIN to BEGIN + 10 MIN; that time span decides which
        // photos belong to the track.
        db.finishRoute(rid, "Ridge", "", 1, "", BEGIN, BEGIN + 10 * MIN, 0, 3);
        // The track screen reads its route from this static, so it must be set before setup.
        MyApplication.currentRoute = db.getRoute(rid);
        return Robolectric.buildActivity(RoutePhotoActivity2.class).setup();
    }

    @Test
    public void theTrackScreensPhotosEntryOpensTheGalleryAndShowsWhatIsLeftOnReturn() {
        TrackDatabase db = new TrackDatabase(app);
        ActivityController<RoutePhotoActivity2> track = openTrackScreen(db);
        ViewPager pager = track.get().findViewById(R.id.vpPhoto);
        // The pager holds the three photos inside the route's span.
        assertEquals(3, pager.getAdapter().getCount());

        shadowOf(track.get()).clickMenuItem(R.id.miPhotos);
        ShadowActivity.IntentForResult started = shadowOf(track.get()).getNextStartedActivityForResult();
        // Opening from the menu passes the route's span and start index 0.
        assertArrayEquals(new long[]{BEGIN, BEGIN + 10 * MIN, 0},
                started.intent.getLongArrayExtra("com.obvarex.android.dirttracks.photoParams"));
        controller = Robolectric.buildActivity(PhotoActivity.class, started.intent).setup();
        PhotoActivity activity = controller.get();
        // Id 10002 is the third thumbnail, the photo at BEGIN + 2 MIN.
        activity.findViewById(10002).performClick();   // the last photo, then deleted
        confirmDelete(activity);
        activity.findViewById(R.id.ivBack).performClick();
        // Hands the gallery's result to the track screen as on return. The track must reload from
        // MediaStore, leaving two pages with page 1, the last remaining one, selected.
        shadowOf(track.get()).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // left with the system back key after the last photos went: an empty strip
        MediaProvider.images.delete("images", null, null);
        shadowOf(track.get()).clickMenuItem(R.id.miPhotos);
        started = shadowOf(track.get()).getNextStartedActivityForResult();
        // A cancelled result with no intent must still make the track reload, which drops it to
        // zero pages.
        shadowOf(track.get()).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, pager.getAdapter().getCount());
        track.pause().stop().destroy();
        db.close();
    }

    @Test
    public void galleryOpenedAtTheLastPhotoSurvivesItsDeletionOnResume() {
        PhotoActivity activity = open(2);
        confirmDelete(activity);
        // Deleting the last of three photos leaves the one before it, taken at BEGIN + MIN, on
        // screen.
        assertEquals(DirtUtils.formatTimestamp(BEGIN + MIN, 16), photoTime(activity));

        // Pausing and resuming makes the gallery reload, and the shown index must stay within the
        // now shorter list.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.llGallery)).getChildCount());
        assertEquals(DirtUtils.formatTimestamp(BEGIN + MIN, 16), photoTime(activity));

        // the other photos deleted elsewhere meanwhile: no thumbnail is left to tap
        MediaProvider.images.delete("images", null, null);
        controller.pause().resume();
        // There is no idle here: the strip must already be empty directly after resume.
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.llGallery)).getChildCount());
    }

    @Test
    public void aTurnedPhotoWhoseFileIsGoneIsListedWithoutAPicture() {
        // Decoding a missing file then returns null instead of a placeholder bitmap, so the
        // activity meets the missing-image case.
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // as on a device: a missing file decodes to null
        MediaProvider.add(15, BEGIN + 3 * MIN, new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/gone.jpg"));
        // Only this row gets a non-zero orientation, and its file was never written.
        MediaProvider.images.execSQL("update images set orientation=90 where _id=15");
        // Index 3 is the added row at BEGIN + 3 MIN, after ids 12 to 14, so four photos are now in
        // the span.
        PhotoActivity activity = open(3);

        assertEquals(4, ((LinearLayout) activity.findViewById(R.id.llGallery)).getChildCount());
        assertEquals(DirtUtils.formatTimestamp(BEGIN + 3 * MIN, 16), photoTime(activity));
    }

    /** Keeps the matrix of the last bitmap drawn. */
    private static class Drawn extends Canvas {
        /**
         * Holds the last matrix passed to drawBitmap. set copies the values, so later changes to
         * the view's matrix leave it unchanged.
         */
        final Matrix matrix = new Matrix();

        @Override
        public void drawBitmap(Bitmap bitmap, Matrix m, Paint paint) {
            // Only this overload is captured, and nothing is actually drawn.
            matrix.set(m);
        }

        /**
         * Draws the view into this canvas and returns the nine captured values in Matrix's index
         * order, read with constants such as MSCALE_X and MTRANS_X.
         */
        float[] draw(View view) {
            view.draw(this);
            float[] values = new float[9];
            matrix.getValues(values);
            return values;
        }
    }

    /**
     * Builds one MotionEvent from x,y pairs: n = xy.length / 2 pointers with ids 0 to n-1. For
     * example, four floats give two pointers.
     */
    private static void touch(View view, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // Down time and event time are 0, and meta state, button state and flags are 0, with
        // precision 1.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void aTrackPhotoZoomedAndDraggedStaysPutWhenRedrawn() throws Exception {
        TrackDatabase db = new TrackDatabase(app);
        ActivityController<RoutePhotoActivity2> track = openTrackScreen(db);
        GridView thumbs = track.get().findViewById(R.id.gvPhoto);
        // Opens the first thumbnail in the pager.
        thumbs.performItemClick(null, 0, 0);
        ViewPager pager = track.get().findViewById(R.id.vpPhoto);
        View photo = null;   // the first photo's page, once Picasso has brought its bitmap
        // Picasso loads off the main thread, so this waits up to 200 rounds. Each round advances
        // the main looper by 50 ms, sleeps briefly and fetches the page view again, until the
        // view's bitmap field is set.
        for (int i = 0; i < 200 && (photo == null || ReflectionHelpers.getField(photo, "bitmap") == null); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
            photo = pager.getChildCount() == 0 ? null : pager.getChildAt(0).findViewById(R.id.zoom_image_view);
        }
        Drawn canvas = new Drawn();
        canvas.draw(photo);

        // two fingers spread to four times their distance about the middle
        float cx = photo.getWidth() / 2f, cy = photo.getHeight() / 2f;
        touch(photo, MotionEvent.ACTION_DOWN, cx - 20, cy);
        // Pointer index 1 is packed above ACTION_POINTER_INDEX_SHIFT, marking the second finger
        // going down.
        touch(photo, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 20, cy, cx + 20, cy);
        // The distance between the fingers goes from 40 px to 160 px, a factor of four, so
        // MSCALE_X must be exactly 4.
        touch(photo, MotionEvent.ACTION_MOVE, cx - 80, cy, cx + 80, cy);
        float[] zoomed = canvas.draw(photo);
        assertEquals(4f, zoomed[Matrix.MSCALE_X], 0f);
        // A second draw with no input must give the same matrix, so drawing alone never shifts the
        // zoom or the offset.
        assertArrayEquals(zoomed, canvas.draw(photo), 0f);
        touch(photo, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 80, cy, cx + 80, cy);

        // one finger lands, then drags 30 px left in two moves before the next frame
        touch(photo, MotionEvent.ACTION_MOVE, cx, cy);
        touch(photo, MotionEvent.ACTION_MOVE, cx - 10, cy);
        touch(photo, MotionEvent.ACTION_MOVE, cx - 30, cy);
        float[] dragged = canvas.draw(photo);
        // The offset must move exactly 30 px left at this zoom, so both moves count and none is
        // lost before the frame.
        assertEquals(zoomed[Matrix.MTRANS_X] - 30, dragged[Matrix.MTRANS_X], 0f);
        assertArrayEquals(dragged, canvas.draw(photo), 0f);
        track.pause().stop().destroy();
        db.close();
    }
}
