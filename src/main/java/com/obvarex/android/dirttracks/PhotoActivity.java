/*
 * Shows the photos taken during one track, chosen by a time window and a starting index passed in
 * the launching intent. Each resume queries the photos afresh, rebuilds a horizontal strip of
 * thumbnails, shows one photo full screen in an ImageSwitcher and highlights its thumbnail. Taps
 * on thumbnails and left or right swipes on the big photo both go through showPhoto, which keeps
 * currentIndex in step. Each thumbnail cell's view id is viewIdBase plus its list index, and
 * deleting a photo renumbers the cells after it. The back button returns the last shown index to
 * the caller.
 */
package com.obvarex.android.dirttracks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.dirttracks.bean.PhotoBean;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * 显示轨迹中的照片，多张照片左右滑动切换；也可以删除照片
 */
public class PhotoActivity extends Activity implements View.OnClickListener, View.OnTouchListener, ViewSwitcher.ViewFactory {
	private int backgroundColor;
	/**
	 * Bounds of the time window passed to DirtUtils.queryPhotos; in the normal case they come from
	 * the first two values of the launching intent's array.
	 */
	private long startTime, endTime;
	/**
	 * currentIndex is the list index of the photo on screen, or -1 before any is shown; photoCount
	 * mirrors photos.size() and is kept in step by hand on delete.
	 */
	private int currentIndex, galleryHeight, thumbSize, initialIndex, photoCount;
	private FirebaseAnalytics analytics;
	private Resources resources;
	private ContentResolver contentResolver;
	private ArrayList<PhotoBean> photos;
	private ImageSwitcher photoSwitcher;
	private HorizontalScrollView galleryScroll;
	private LinearLayout galleryLayout;
	private TextView timeView;
	/**
	 * The thumbnail cell that is now painted white, so highlightView can restore its background
	 * when the selection moves.
	 */
	private View selectedView;
	private Context context;
	private float touchDownX;
	/**
	 * Thumbnail cell ids are viewIdBase + index, e.g. the third photo's cell is 10002, which is
	 * how findViewById maps an index back to its cell.
	 */
	final int thumbMargin = 36, viewIdBase = 10000;
	final float sampleRatio = 0.66f;
	/**
	 * Shared by every full-size decode in showPhoto; only inSampleSize is set on it.
	 */
	final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		Log.d("DirtTracks", "Photo:onCreate()-----");
		context = this;
		analytics = FirebaseAnalytics.getInstance(this);
		resources = getResources();
		contentResolver = getContentResolver();
		backgroundColor = resources.getColor(R.color.photoBackgroundColor);
		galleryHeight = resources.getDimensionPixelSize(R.dimen.gallery_height);
		// The image inside each square galleryHeight cell is 36 px smaller on each side length,
		// leaving a border that shows the white highlight.
		thumbSize = galleryHeight - thumbMargin;

		findViewById(R.id.ivBack).setOnClickListener(this);
		findViewById(R.id.ivDelete).setOnClickListener(this);

		galleryScroll = (HorizontalScrollView) findViewById(R.id.hsGallery);
		galleryLayout = (LinearLayout) findViewById(R.id.llGallery);
		timeView = (TextView) findViewById(R.id.tvPhotoTime);

		photoSwitcher = (ImageSwitcher) findViewById(R.id.isPhoto);
		photoSwitcher.setFactory(this);
		photoSwitcher.setOnTouchListener(this);

		// Expected to hold exactly three longs: start time, end time and the photo index to open
		// first.
		long[] photoParams = getIntent().getLongArrayExtra("com.obvarex.android.dirttracks.photoParams");
		if (photoParams == null || photoParams.length != 3) {
			finish();
			Timestamp ts = Timestamp.valueOf("2015-03-01 00:00:01.000000001");
			startTime = ts.getTime();
			ts = Timestamp.valueOf("2015-03-09 00:00:01.000000001");
			endTime = ts.getTime();
			initialIndex = 1;
		} else {
			startTime = photoParams[0];
			endTime = photoParams[1];
			initialIndex = (int) photoParams[2];
		}
		// -1 means nothing is shown yet, so the first showPhoto always counts as moving forward
		// and picks the right-in animation.
		currentIndex = -1;
	}

	@Override
	public void onResume() {
		super.onResume();
		logAnalyticsEvent("resume_photo");
		Log.d("DirtTracks", "Photo:onResume()-----");

		// Queried on every resume, so photos added or removed while the screen was hidden are
		// picked up.
		photos = DirtUtils.queryPhotos(contentResolver, startTime, endTime);
		if (photos == null || photos.isEmpty()) {
			photoCount = 0;
			galleryLayout.removeAllViews();	//no thumbnail of a photo gone since is left to tap
		} else {
			photoCount = photos.size();
			loadThumbnails();
			showPhoto(Math.min(initialIndex, photoCount - 1));	//photos deleted before a resume may leave fewer
			// Highlighting runs after showPhoto because it reads the currentIndex that showPhoto
			// just set.
			highlightView(findViewById(currentIndex + viewIdBase));
			if (currentIndex > 1) {		//如果前面还有小照片
				Log.d("DirtTracks", "----scrollBy:" + currentIndex + ":" + ((currentIndex - 1) * galleryHeight));
				// Each cell is galleryHeight wide, so this leaves one cell before the current one
				// in view; e.g. currentIndex 4 with 120 px cells scrolls by 360 px.
				galleryScroll.scrollBy((currentIndex - 1) * galleryHeight, 0);
			} else
				Log.d("DirtTracks", "----currentPhotoIndex:" + currentIndex);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("DirtTracks", "Photo:onStop()-----");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivBack:
				Intent intent = new Intent();
				// Result code 10 carries the index of the photo last shown, which may differ from
				// the one first opened after swipes or deletes.
				intent.putExtra("com.obvarex.android.dirttracks.photoIndex", currentIndex);
				setResult(10, intent);
				finish();
				break;
			case R.id.ivDelete:
				// With no photos there is nothing at currentIndex to delete, so no dialog is
				// shown.
				if(photoCount <= 0)
					break;
				AlertDialog dlg = new AlertDialog.Builder(context).setMessage(R.string.delete_photo_hint)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// ContentResolver.delete returns the number of rows removed; only
								// a positive count updates the list and the strip.
								if (deleteFromMediaStore() > 0) {
									ToastUtils.showToast(context, getString(R.string.delete_photo_ok), Toast.LENGTH_SHORT);
									photoCount--;
									// List, switcher and strip are all updated here so photos,
									// photoCount and the cell ids stay aligned.
									photos.remove(currentIndex);
									photoSwitcher.setImageDrawable(null);
									galleryLayout.removeView(findViewById(currentIndex + viewIdBase));
									selectedView = null;
									//修改所有后面的照片
									for(int i=currentIndex+1; i<photoCount+1; i++){
										// After removing a cell, each later cell's id drops by one
										// to match its new list index; e.g. deleting index 2 of 5
										// leaves photoCount 4, and the loop renames 10003 to 10002
										// and 10004 to 10003.
										View v = findViewById(i + viewIdBase);
										v.setId(i + viewIdBase - 1);
										Log.d("DirtTracks", "-----from:" + (i + viewIdBase) + " to:" + (i + viewIdBase - 1));
									}
									// Deleting the last photo leaves currentIndex one past the
									// end, so it steps back; deleting a middle one keeps the
									// index, which now points at the next photo.
									if(currentIndex >= photoCount) //若删除了最后一个
										currentIndex--;
									Log.d("DirtTracks", "------current photo:" + currentIndex + "/" + photoCount);
									// When nothing is left, the caption is cleared and the
									// switcher keeps the null drawable set above.
									if(photoCount > 0){
										showPhoto(currentIndex);
										highlightView(findViewById(currentIndex + viewIdBase));
									} else
										timeView.setText("");
								} else
									ToastUtils.showToast(context, getString(R.string.delete_photo_failed), Toast.LENGTH_SHORT);
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create();
				dlg.show();
				break;
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The down position is stored so the matching up event can tell the swipe
				// direction.
				touchDownX = event.getX();
				break;
			case MotionEvent.ACTION_UP:
				float x = event.getX();
				// A finger moving right shows the previous photo; at index 0 nothing happens.
				if (x > touchDownX && currentIndex > 0) {   //向后
					showPhoto(currentIndex - 1);
					highlightView(findViewById(currentIndex + viewIdBase));
					// Scrolls the strip one cell width so the highlighted thumbnail keeps its
					// place as the photo changes.
					galleryScroll.scrollBy(-galleryHeight, 0);
				}
				// A finger moving left shows the next photo, stopping at the last index; equal x
				// positions move nothing.
				if (x < touchDownX && currentIndex < photoCount - 1) {  //向前
					showPhoto(currentIndex + 1);
					highlightView(findViewById(currentIndex + viewIdBase));
					galleryScroll.scrollBy(galleryHeight, 0);
				}
				break;
		}
		return true;
	}

	@Override
	public View makeView() {
		// Called by the ImageSwitcher to build the views it swaps between; each fills the frame
		// and letterboxes the photo on the page colour.
		ImageView view = new ImageView(context);
		view.setBackgroundColor(backgroundColor);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return view;
	}

	private void logAnalyticsEvent(String event) {
		Bundle bundle = new Bundle();
		bundle.putString("aid", DirtUtils.getDeviceId(context));
		bundle.putLong("time", System.currentTimeMillis());
		analytics.logEvent(event, bundle);
	}

	/**
	 * load all preview thumbnails into gallery layout and identify them
	 */
	private void loadThumbnails() {
		// Clears the old strip so repeated resumes do not add the thumbnails twice.
		galleryLayout.removeAllViews();
		for (int i = 0; i < photos.size(); i++) {
			String path = photos.get(i).getPath();
			int orient = photos.get(i).getOrientation();
			galleryLayout.addView(createThumbnail(i, path, orient));
		}
		galleryScroll.scrollTo(60, 0);
	}

	private View createThumbnail(int order, String file, int orientation) {
		// Decoded at about the cell size and not at full resolution, which keeps a long strip from
		// holding full-size bitmaps.
		Bitmap thumbnail = decodeScaledBitmap(file, thumbSize, thumbSize, orientation);
		ImageView imageView = new ImageView(context);
		ViewGroup.LayoutParams thumbParams = new ViewGroup.LayoutParams(thumbSize, thumbSize);
		imageView.setLayoutParams(thumbParams);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setImageBitmap(thumbnail);
		LinearLayout linearLayout = new LinearLayout(context);
		// The outer cell is a square galleryHeight wide, matching the step used by every scrollBy
		// in this class.
		ViewGroup.LayoutParams cellParams = new ViewGroup.LayoutParams(galleryHeight, galleryHeight);
		linearLayout.setLayoutParams(cellParams);
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.addView(imageView);
		linearLayout.setId(order + viewIdBase);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("DirtTracks", "----clicked photo:" + (v.getId() - viewIdBase));
				// Reads the index from the view id when tapped, so the renumbering done on delete
				// stays in effect; tapping the photo already shown does nothing.
				if (v.getId() - viewIdBase != currentIndex) {
					highlightView(v);
					showPhoto(v.getId() - viewIdBase);
				}
			}
		});
		return linearLayout;
	}

	private void highlightView(View v) {
		// A null argument still clears the old highlight, leaving nothing selected.
		if (selectedView != null)
			selectedView.setBackgroundColor(backgroundColor);
		selectedView = v;
		if (v != null)
			v.setBackgroundColor(Color.WHITE);
	}

	/**
	 * show full screen photo for this view
	 *  @param originalIndex original photo index in gallery
	 */
	private void showPhoto(int originalIndex) {
		PhotoBean item = photos.get(originalIndex);
		String path = item.getPath();
		int orient = item.getOrientation();
		timeView.setText(DirtUtils.formatTimestamp(item.getTakeTime(), 16));
		// A sample size of 4 decodes a quarter of the width and height, so a 4000x3000 photo
		// becomes 1000x750.
		decodeOptions.inSampleSize = 4;
		Bitmap bitmap = BitmapFactory.decodeFile(path, decodeOptions);
		//rotate image if necessary (a missing or unreadable file decodes to null)
		if (orient != 0 && bitmap != null) {
			Matrix matrix = new Matrix();
			matrix.setRotate(orient);
			//noinspection SuspiciousNameCombination
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		// The slide direction comes from comparing the new index with the old; when they are equal
		// the animations set last time are reused.
		if (originalIndex < currentIndex) {
			photoSwitcher.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.left_in));
			photoSwitcher.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.right_out));
		} else if (originalIndex > currentIndex) {
			photoSwitcher.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.right_in));
			photoSwitcher.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.left_out));
		}
		photoSwitcher.setImageDrawable(new BitmapDrawable(resources, bitmap));
		photoSwitcher.setBackgroundResource(R.color.white);
		// Updated last, since the animation choice above needs the previous index.
		currentIndex = originalIndex;
	}

	/**
	 * @param filePath         文件路径
	 * @param requiredWidth    小图宽度
	 * @param requiredHeight   小图高度
	 * @param orientation      图片方向
	 * @return 压缩大小后的小图
	 */
	private Bitmap decodeScaledBitmap(String filePath, int requiredWidth, int requiredHeight, int orientation) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image's dimensions into options without allocating pixels,
		// so a sample size can be chosen first.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		options.inSampleSize = computeSampleSize(options, requiredWidth, requiredHeight);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
		//rotate image if necessary (a missing or unreadable file decodes to null)
		if (orientation != 0 && bitmap != null) {
			Matrix matrix = new Matrix();
			matrix.setRotate(orientation);
			//noinspection SuspiciousNameCombination
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		return bitmap;
	}

	private int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		// Scales by the shorter side so that side still covers the square cell under CENTER_CROP;
		// e.g. a 4000x3000 photo with 200 px cells gives round(3000/200) = 15.
		if (height > reqHeight || width > reqWidth) {
			if (width > height)
				inSampleSize = Math.round((float) height / (float) reqHeight);
			else
				inSampleSize = Math.round((float) width / (float) reqWidth);
		}
		return inSampleSize;
	}

	private int deleteFromMediaStore() {
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// Deletes by the MediaStore row id of the photo on screen, so exactly that image row is
		// targeted.
		String whereClause = " _id=" + photos.get(currentIndex).getId();
		return contentResolver.delete(uri, whereClause, null);
	}
}
