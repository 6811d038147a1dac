/*
 * Shows the photos taken during the current route in a swipeable pager and lets the user mark each
 * one for sharing. onCreate reads the route from MyApplication.currentRoute, queries the photos
 * between its begin and end times, and seeds the selected array from the TrackDatabase share
 * flags; onResume then installs a fresh PhotoPagerAdapter at page 0. Every page change runs
 * showCurrentPhoto, which sets currentPath and the labels. A user tap on the checkbox writes the
 * flag back under currentPath, so that handler depends on showCurrentPhoto having run first.
 * buildSelectionCount also refreshes the app-wide MyApplication.selectedPhotoCount as a side
 * effect.
 */
package com.obvarex.android.dirttracks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.obvarex.android.dirttracks.bean.MyRouteBean;
import com.obvarex.android.dirttracks.bean.PhotoBean;

import java.io.File;
import java.util.ArrayList;

/**
 * 查看和选择照片的界面。
 */
public class SelectPhotosActivity extends AppCompatActivity implements
                View.OnClickListener,
                CompoundButton.OnCheckedChangeListener {
        /**
         * Photos returned by DirtUtils.queryPhotos for the route's time span; stays null if that
         * query returns null, in which case onCreate finishes the screen.
         */
        private ArrayList<PhotoBean> photos;

        /**
         * Receives ServerApi messages, since it is handed to photoLoader in onCreate; code 199
         * shows the network-error toast through the context field, so it relies on onCreate having
         * set that field, and any other code is only logged.
         */
        private final Handler messageHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                        switch(msg.what) {
                        case 199:
                                ToastUtils.showToastResId(context, R.string.network_error, Toast.LENGTH_SHORT);
                                break;
                        default:
                                Log.v("DirtTracks", "Unhandled message: " + msg.what);
                        }
                }
        };
        private Context context;
        private Activity activity;
        private Resources resources;
        
        private MyRouteBean route;
        /**
         * Share flag per photo, parallel to photos by index; filled in loadPhotos from the store,
         * updated by the checkbox handler, and counted by buildSelectionCount.
         */
        private boolean[] selected;
        private long routeId;
        private long photoTime;
        
        private ViewPager photoPager;
        private ViewPager.OnPageChangeListener pageChangeListener;
        private InterstitialAdManager interstitialAd;
        private CheckBox shareCheckBox;
        private TextView photoIndexView;
        private TextView photoTimeView;
        private FirebaseAnalytics analytics;

        private int itemSize;
        private int contentHeight;
        private int imageWidth;
        private int imageHeight;

        private ContentResolver contentResolver;
        private LayoutInflater layoutInflater;
        private TrackDatabase selectionStore;
        private ServerApi photoLoader;

        /**
         * Path of the photo on screen, set by showCurrentPhoto; the checkbox handler writes the
         * share flag under this path, so it must stay in step with currentIndex.
         */
        private String currentPath = "";
        
        private int thumbSize;
        private int photoCount;
        /**
         * Pager position of the visible photo, moved by the page-change listener and reset to 0 in
         * onResume.
         */
        private int currentIndex;
        private int screenWidth;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
        	
        	Log.d("DirtTracks","SelectPhoto: onCreate---");
        	
        	setContentView(R.layout.activity_select_photos);

                // setStatusBarColor exists only from Lollipop on, so older devices keep the
                // theme's status bar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        final Window window = getWindow();
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
                }

                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);

                context = SelectPhotosActivity.this;
                activity = SelectPhotosActivity.this;
                analytics = FirebaseAnalytics.getInstance(this);

                resources = getResources();
                contentResolver = getContentResolver();
                layoutInflater = getLayoutInflater();
                photoLoader = new ServerApi(SelectPhotosActivity.this);
                photoLoader.setHandler(messageHandler);

                selectionStore = new TrackDatabase(this);
        	selectionStore.open();
        	
        	// Only onPageSelected does anything: it moves currentIndex and refreshes the checkbox
        	// and labels for the new photo.
        	pageChangeListener = new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					currentIndex = position;
					showCurrentPhoto();
				}
				
				@Override
				public void onPageScrollStateChanged(int state) { }
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
        	};
        	
        	shareCheckBox = (CheckBox)findViewById(R.id.cbxShare);
                photoIndexView = (TextView)findViewById(R.id.tvPhotoIndex);
                photoTimeView = (TextView)findViewById(R.id.tvPhotoTime);
        	photoPager = (ViewPager)findViewById(R.id.vpPhoto);

                shareCheckBox.setOnCheckedChangeListener(this);

                photoPager.addOnPageChangeListener(pageChangeListener);
                
                // The route is shared through a static field on MyApplication; with no route, or
                // one whose lid is -1, there is nothing to query, so the screen closes. The pager
                // and its listener are already set up by now, so onDestroy can still remove the
                // listener after this early finish.
                route = MyApplication.currentRoute;
                if(route == null) {
                        Log.d("DirtTracks", "here1---");
                        finish();
                        return;
                }
                routeId = route.getLid();
                if(routeId == -1) {
                        Log.d("DirtTracks", "here2---");
                        finish();
                        return;
                }
                
                // Header height in the same units as the 50 used below; both are scaled by the
                // display density through DirtUtils.scaleByInt before being subtracted from the
                // screen height.
                int photoHeaderHeight = 24;
        
                DisplayMetrics dm = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                float scale = dm.density;
                int width = dm.widthPixels;
                int height = dm.heightPixels;
                screenWidth = width;
                
                // Image slots span the full width, and their height is the screen height less both
                // scaled offsets. thumbSize is two ninths of the width, multiplied before dividing
                // so integer truncation happens once: a 1080-pixel-wide screen gives 1080*2/9 =
                // 240.
                imageWidth = width;
                contentHeight = height - (int)DirtUtils.scaleByInt(scale,50);
                imageHeight = contentHeight - (int)DirtUtils.scaleByInt(scale, photoHeaderHeight);
                thumbSize = width*2/9;
                itemSize = thumbSize;

                // loadPhotos sets photos, photoCount and selected; a null result or an empty list
                // leaves photoCount at 0, and the check below then closes the screen.
                loadPhotos();

                if(photos == null || photoCount <= 0) {
                        Log.d("DirtTracks", "here3---");
                        finish();
                } else {
                        // Warms Picasso's cache for the first photo with the same resize and
                        // centerInside that instantiateItem uses, so the first page's request
                        // matches the cached image.
                        Picasso.get()
                                .load(new File(photos.get(0).getPath()))
                                .resize(imageWidth, imageHeight)
                                .centerInside()
                                .fetch();
                }
        	
        	interstitialAd = null;
        }

        @Override
        public void onResume() {
                super.onResume();
                
        	logEvent("resume_select_photos");

                // A new adapter is set on every resume, so the pager returns to the first photo
                // each time; showCurrentPhoto is called directly so the labels and checkbox are
                // filled even if no page-selected callback fires for position 0.
                if(photos != null || photoCount > 0) {
                        PhotoPagerAdapter adapter = new PhotoPagerAdapter(photos);
                        photoPager.setAdapter(adapter);
                        photoPager.setCurrentItem(0);
                        currentIndex = 0;
                        showCurrentPhoto();
                }
        }

        @Override
        public void onPause() {
                Log.d("DirtTracks", "SelectPhoto:onPause----");
                super.onPause();

                // isFinishing separates leaving the screen from going to the background, so the
                // interstitial is shown only on exit and only when one has been assigned.
                if(isFinishing() && interstitialAd != null) {
        	        Log.d("DirtTracks", "display Interstitial Ad-----");
        	        interstitialAd.showAd();
                }
        }

        @Override
        public void onStart() {
                super.onStart();
        }
        
        @Override
        public void onStop() {
                super.onStop();
        }
        
        @Override
        public void onDestroy() {
                super.onDestroy();
                
                Log.d("DirtTracks","SelectPhoto: onDestroy---");
                
        	// Removes the listener added in onCreate; the database opened there is closed only if
        	// it was created.
        	photoPager.removeOnPageChangeListener(pageChangeListener);

                if(selectionStore != null)
                        selectionStore.close();
                                
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        	Log.d("DirtTracks", "SelectPhoto:onActivityResult---");
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
                Log.d("DirtTracks", "SelectPhoto: :onConfigurationChanged---");
                super.onConfigurationChanged(newConfig);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                int id = item.getItemId();
                if (id == android.R.id.home) {
                        Log.d("DirtTracks", "SPA: home pressed---");
                        // Home here and back in onBackPressed both report RESULT_OK to the caller
                        // before closing.
                        setResult(Activity.RESULT_OK);
                        finish();
                        return true;
                }
                return super.onOptionsItemSelected(item);
        }

        @Override
        public void onBackPressed() {
                Log.d("DirtTracks", "SPA: back pressed---");
                setResult(Activity.RESULT_OK);
                super.onBackPressed();
        }

        @Override
        public void onClick(View view) {
        	switch(view.getId()) {
                default:
        		break;          
			}
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed is true only for a user tap; showCurrentPhoto calls setChecked on this
                // box, and without this check that programmatic change would be written straight
                // back to the store.
                if(!buttonView.isPressed())
                        return;
                
                switch(buttonView.getId()) {
                case R.id.cbxShare:
                        // Keeps the array write below inside the loaded photos.
                        if (currentIndex < 0 || currentIndex >= photos.size())
                                return;
                        
                        // The array is updated before counting so the label below includes this
                        // change; the label is cleared when the photo is unchecked.
                        selected[currentIndex] = isChecked;
        
                        String values = buildSelectionCount(currentIndex);
                        photoIndexView.setText(isChecked ? values : "");
        
                        // Persists the flag under currentPath, which showCurrentPhoto set for this
                        // same currentIndex.
                        selectionStore.insertLocalPhotoShared(currentPath, isChecked);
                        
                        break;
                default:
                        break;
                }
        }

        private void logEvent(String eventName) {
                Bundle eventInfo = new Bundle();
                eventInfo.putString("aid",DirtUtils.getDeviceId(context));
                eventInfo.putLong("time", System.currentTimeMillis());

                analytics.logEvent(eventName, eventInfo);
        }

        private void loadPhotos() {
                // Photos are those DirtUtils.queryPhotos finds between the route's begin and end
                // times.
                photos = DirtUtils.queryPhotos(contentResolver, route.getBeginTime(), route.getEndTime());
                if (photos == null) {
                        return;
                }

                photoCount = photos.size();
                if(photoCount < 1) {
                        return;
                }

                // Each path's flag is read back from the store, so selections made earlier for the
                // same files reappear.
                selected = new boolean[photoCount];
                for(int i = 0; i < photoCount; i++) {
                        String path = photos.get(i).getPath();
                        selected[i] = selectionStore.isPhotoShared(path);
                }
        }

        private void showCurrentPhoto() {
                // The checkbox state comes from the store rather than the selected array; the
                // checkbox handler writes both together, which keeps them in agreement.
                PhotoBean photoBean = photos.get(currentIndex);
                currentPath = photoBean.getPath();
                photoTime =photoBean.getTakeTime();
                
                boolean photoShared = selectionStore.isPhotoShared(currentPath);
                shareCheckBox.setChecked(photoShared);
                
                String values = buildSelectionCount(currentIndex);
                photoIndexView.setText(photoShared ? values : "");

                // Shows the 1-based position and total, for example "3/10" for the third of ten
                // photos, followed by the photo's taken time formatted by
                // DirtUtils.formatTimestamp.
                photoTimeView.setText(String.valueOf(currentIndex+1)+"/"+String.valueOf(photoCount)
                		+"     "+DirtUtils.formatTimestamp(photoTime, 16));
        }

        // 返回“当前序号/已选总数”，同时更新已选照片总数
        private String buildSelectionCount(int currentIndex) {
                // The shared counter is reset first and rebuilt by the loop, so it reflects the
                // whole array. Example: selected = [true, false, true, true] with currentIndex 2
                // counts index = 2 (positions 0 and 2) and a total of 3, giving "2/3    "; if
                // nothing up to currentIndex is selected the result is empty.
                MyApplication.selectedPhotoCount = 0;
                
                if(selected == null | selected.length <= 0)
                        return "";
                
                int index = 0;
                for(int i = 0; i < selected.length; i++) {
                        if(i <= currentIndex) {
                                index += selected[i] ? 1 : 0;
                        }
                        MyApplication.selectedPhotoCount += selected[i] ? 1 : 0;
                }

                if(index <= 0 || MyApplication.selectedPhotoCount <= 0)
                        return "";

                return index + "/" + MyApplication.selectedPhotoCount + "    ";
        }
        
        /**
         * Each page object is the inflated zoom layout itself, which is why isViewFromObject
         * compares by identity.
         */
        class PhotoPagerAdapter extends PagerAdapter {
                private ArrayList<PhotoBean> photos;

                public PhotoPagerAdapter(ArrayList<PhotoBean> photos) {
                        this.photos = photos;
                }
                
                @Override
                public int getCount() {
                        return photos.size();
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                        return (view == object);
                }

                @Override
                public Object instantiateItem(ViewGroup vg, int position) {
                        // Inflated without a parent and added to the pager by hand; destroyItem
                        // removes the same view object when the page leaves the pager's range.
                        View view = LayoutInflater.from(context).inflate(R.layout.zoom_image_layout, null);
                        ZoomImageView zoomView = (ZoomImageView) view.findViewById(R.id.zoom_image_view);

                        // Each page loads its file scaled to fit within imageWidth by imageHeight,
                        // keeping the aspect ratio through centerInside.
                        Picasso.get()
                                .load(new File(photos.get(position).getPath()))
                                .resize(imageWidth, imageHeight)
                                .centerInside()
                                .into(zoomView);
                        vg.addView(view);
                        return view;
                }

                @Override
                public void destroyItem(ViewGroup vg,  int position, Object object) {
                        vg.removeView((View)object);
                }
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
                return true;
        }
}
