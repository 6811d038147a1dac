/*
 * Shows one shared route's summary and its reviews, and lets the user post a new review. The route
 * comes from MyApplication.currentSharedRoute; reviews are first read from the local
 * TrackDatabase, then ServerApi is asked for more, with the makeTime of the last local review as
 * the cursor. Every server reply arrives through RouteReviewHandler and is routed by its what
 * code. A download reply (87) is stored in the database and the list is rebuilt from it; an upload
 * reply (86) or a failure (198, 199) either keeps or rolls back the review count. The uploading
 * flag and pendingReview are shared between the send and the reply, and the database stays open
 * from onCreate until onDestroy.
 */
package com.obvarex.android.dirttracks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.dirttracks.bean.ResponseBean;
import com.obvarex.android.dirttracks.bean.ReviewBean;
import com.obvarex.android.dirttracks.bean.SharedRouteBean;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click listener; onClick only acts on the send icon.
 */
public class RouteReviewActivity extends AppCompatActivity implements View.OnClickListener {

    private Context context;
    private ConnectivityManager connectivityManager;

    // 连接服务器用
    private final Handler handler = new RouteReviewHandler(this);
    /**
     * Sends requests and posts each reply as a Message to handler, so every reply is handled on
     * the main thread.
     */
    private ServerApi reviewRequester;
    /**
     * Opened in onCreate before the first list refresh and closed in onDestroy; the shown list is
     * always reloaded from here.
     */
    private TrackDatabase reviewDatabase;
    // operations for review
    private ArrayList<ReviewBean> reviews;
    /**
     * Replaced with a new adapter on every refreshReviewList; handleUploadResult notifies it in
     * place.
     */
    private ReviewListAdapter reviewAdapter;

    /**
     * Both ids are copied from route in onCreate; sharedRouteId keys the database rows, the
     * download request and each new ReviewBean.
     */
    private long sharedGroupId ,sharedRouteId;
    private SharedRouteBean route;
    private int reviewCount; // review count of the route

    // widgets in ui
    private ListView reviewList;
    private EditText reviewInput;
    private CoordinatorLayout coordinatorLayout;

    private String accountId;
    private String nickname;
    /**
     * Cursor for requestReviews: the makeTime of the last row from listReviews, or 0 when there
     * are none.
     */
    private long lastReviewTime = 0;
    /**
     * True from the send until its reply or failure; while it is set, tapping send does nothing.
     */
    private boolean uploading = false;
    /**
     * The review that was last sent; on success it is appended to the list as is, without
     * reloading from the database.
     */
    private ReviewBean pendingReview = null;

    private FirebaseAnalytics analytics;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("DirtTracks", "RouteReview: onCreate---");

        // The locale is forced before setContentView, so the inflated layout resolves its strings
        // in English.
        if(MyApplication.alwaysEnglish)
            DirtUtils.forceEnglishLocale(this);
        setContentView(R.layout.activity_route_review);

        // make status bar and toolbar color unified
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        context = this;
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        analytics = FirebaseAnalytics.getInstance(this);

        reviewRequester = new ServerApi(this);
        reviewRequester.setHandler(handler);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.container);
        reviewInput = (EditText) findViewById(R.id.etReview);
        reviewList = (ListView) findViewById(R.id.lvReview);
        ImageView sendButton = (ImageView) findViewById(R.id.ivSend);
        sendButton.setOnClickListener(this);

        // The route has to be set before this activity starts; if it is null, the next line throws
        // a NullPointerException.
        route = MyApplication.currentSharedRoute;
        sharedGroupId = route.getSgid();
        sharedRouteId = route.getSrid();

        TextView nicknameText = (TextView) findViewById(R.id.tvNickname);
        nicknameText.setText(route.getMyName());
        TextView routeNameText = (TextView) findViewById(R.id.tvRouteName);
        routeNameText.setText(route.getRouteName());

        // The result is split by position: characters 0 to 9 go to the date label and 11 to 15 to
        // the time label, so it must be at least 16 characters long or substring throws.
        String beginTimeText = DirtUtils.formatTimestamp(route.getBeginTime(),16);
        TextView dateInfo = (TextView) findViewById(R.id.tvBeginDate);
        dateInfo.setText(beginTimeText.substring(0,10));
        TextView timeInfo = (TextView) findViewById(R.id.tvBeginTime);
        timeInfo.setText(beginTimeText.substring(11,16));

        TextView durationInfo = (TextView) findViewById(R.id.tvDurationInfo);
        durationInfo.setText(DirtUtils.formatHoursMinutes(route.getDuration()));
        TextView distanceInfo = (TextView) findViewById(R.id.tvDistanceInfo);
        // The raw distance is divided by 1000 and shown with one decimal, e.g. 12345 gives 12.345
        // and then "12.3".
        distanceInfo.setText(String.format(getString(R.string.distanceInfo),formatDistance(route.getDistance()/1000.0f)));

        // With no photos, both the hint and the count are hidden rather than showing 0.
        if(route.getPhotos() == 0){
            findViewById(R.id.tvPhotoHint).setVisibility(View.GONE);
            findViewById(R.id.tvPhotoInfo).setVisibility(View.GONE);
        }
        else {
            TextView photoInfo = (TextView) findViewById(R.id.tvPhotoInfo);
            photoInfo.setText(String.valueOf(route.getPhotos()));
        }

        // 红星 是否点过赞
        if(MyApplication.sharedRouteStarred) {
            ImageView imageView = (ImageView) findViewById(R.id.ivStar);
            imageView.setBackgroundResource(R.drawable.redstar_128);
        }
        else{
            ImageView imageView = (ImageView) findViewById(R.id.ivStar);
            imageView.setBackgroundResource(R.drawable.graystar_128);
        }
        // A count of 0 leaves the label with its layout text instead of "0"; the review count
        // below works the same way.
        if(route.getStars() != 0) {
            TextView stars = (TextView) findViewById(R.id.tvStars);
            stars.setText(String.valueOf(route.getStars()));
        }

        reviewCount = route.getReviews();
        if(reviewCount != 0) {
            TextView reviews = (TextView) findViewById(R.id.tvReviews);
            reviews.setText(String.valueOf(reviewCount));
        }

        accountId = DirtUtils.getDeviceId(this);
        // An empty nickname makes onClick ask for one before a review can be sent.
        nickname = DirtUtils.getDefaultString(this, "pref_nickname_by_aid","");

        reviewDatabase = new TrackDatabase(this);
        reviewDatabase.open();
        // The refresh must come first: it sets lastReviewTime from the local rows, and that value
        // is the cursor passed to the request.
        refreshReviewList();
        // request reviews from server
        requestReviews(sharedRouteId,lastReviewTime);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("DirtTracks", "RPA3:onResume-----");
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("DirtTracks", "RPA3: onDestroy---");

        // Drops pending upload and download replies; the handler also ignores anything that
        // arrives after the activity is destroyed.
        handler.removeMessages(86);
        handler.removeMessages(87);

        if(reviewDatabase != null)
            reviewDatabase.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("DirtTracks","RoutePhoto:onActivityResult---");
        // Request code 104 is matched, but nothing is done for it.
        switch(requestCode) {
            case 104:

                break;
        }
    }
    // ---implements View.OnClickListener---
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivSend) {
            if(uploading)
                return;
            // Text that is empty after sanitizing is not sent and gives no message.
            String reviewText = DirtUtils.sanitizeText(reviewInput.getText().toString());
            if(!"".equals(reviewText)) {
                // When the nickname is empty, the dialog only stores the new one; the review is
                // not sent until the user taps send again. A blank entry is stored as "" and
                // brings the dialog back next time.
                if(!"".equals(nickname)) {  // use current nickname
                    uploadReview(reviewText);
                }
                else { // input a nickname
                    final EditText nicknameInput = new EditText(context);
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.nickname_title)
                            .setView(nicknameInput)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    nickname = nicknameInput.getText().toString().trim();
                                    // 暂存 nickname
                                    DirtUtils.setDefaultString(context, "pref_nickname_by_aid", nickname);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create()
                            .show();
                }
            }
        }
    }
    // ---implements System Event CallBack---
    @Override
    public void onBackPressed() {
        // 设置返回后有更新
        setResult(RESULT_OK);
        // The result has to be set before super.onBackPressed finishes the activity, or the caller
        // would not receive RESULT_OK.
        super.onBackPressed();
    }
    // ---implements Toolbar Navigation button---
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow ends the screen with RESULT_OK, just like the back key.
        if (id == android.R.id.home) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
        // Every other item is reported as handled and does nothing.
        return true; // other items can not be interacted
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; returning true still shows the (empty) options menu.
        return true;
    }
    // ---------------------------------------------------------------------------------------------
    // Others
    // ---------------------------------------------------------------------------------------------

    private void requestReviews(long srid, long nextCursor){
        // When offline, only a snackbar is shown; there is no retry, and the list keeps its local
        // rows.
        if(DirtUtils.isNetworkConnected(connectivityManager))
            reviewRequester.getSharedRouteReviews(srid,nextCursor);
        else
            showSnackbar(R.string.network_error);
    }

    // upload the review to server
    private void uploadReview(String content) {
        if(DirtUtils.isNetworkConnected(connectivityManager)) {
            // Blocks further sends until the reply: handleUploadResult (what 86) or a failure (198,
            // 199) clears this flag.
            uploading = true;
            // The review is stamped with the device clock, and that time is its makeTime in the
            // list.
            pendingReview = new ReviewBean(sharedRouteId, accountId, nickname, content, System.currentTimeMillis());
            reviewRequester.uploadGroupRouteReview(pendingReview);

            // The count and its label go up as soon as the request is sent, before the server
            // answers, and back down when it fails. The database only gets the new count in
            // handleUploadResult, when errorCode is 0.
            reviewCount++;
            route.setReviews(reviewCount);
            TextView textView = (TextView) findViewById(R.id.tvReviews);
            textView.setText(String.valueOf(reviewCount));
        }
        else
            showSnackbar(R.string.network_error);
    }
    // 上传完成，服务器返回 !
    private void handleUploadResult(Message msg) {
        Log.d("DirtTracks", "RouteReview:uploadReview returned---");
        uploading = false;
        // msg.obj must be a ResponseBean; an errorCode of 0 means the server accepted the review.
        ResponseBean upResp = (ResponseBean)msg.obj;
        int errorCode = upResp.getErrorCode();
        // 上传无误，更新界面
        if(errorCode == 0){
            // The new row is added to the in-memory list only, and setSelection scrolls to it as
            // the last row.
            if(pendingReview != null){
                reviews.add(pendingReview);
                reviewAdapter.notifyDataSetChanged();
                reviewList.setSelection(reviews.size() - 1);
            }
            // The input is cleared only on success, so after a failure the text stays for another
            // try.
            reviewInput.setText("");
            // update reviewCount in TrackDb
            reviewDatabase.updateReviewCount(sharedRouteId,reviewCount);
        }
        else {
            Log.e("DirtTracks", "Upload review Error:" + upResp.getMessage());
            cancelUpload();
            showSnackbar(R.string.upload_review_error);
        }
    }

    // A send that failed: the count raised in uploadReview goes back down and sending is allowed
    // again. 198 and 199 name no request, so they are taken as the upload's failure while one is
    // under way.
    private void cancelUpload() {
        uploading = false;
        // This undoes the increment from uploadReview, so the label returns to its value from
        // before the send.
        reviewCount--;
        route.setReviews(reviewCount);
        TextView textView = (TextView) findViewById(R.id.tvReviews);
        textView.setText(String.valueOf(reviewCount));
    }

    // 获得新的 RouteReviews---
    private void handleDownloadResult(Message msg) {
        Log.d("DirtTracks", "RouteReview:downloadReviews returned---");
        ResponseBean downResp = (ResponseBean)msg.obj;
        int errorCode = downResp.getErrorCode();

        // On success, the message holds a JSON array that fastjson turns into ReviewBean objects.
        // Each is inserted under this route, and then the list and lastReviewTime are reloaded
        // from the database.
        if(errorCode == 0) {
            String jsonRoutes = downResp.getMessage();
            List<ReviewBean> revList = JSON.parseArray(jsonRoutes,ReviewBean.class);
            for(ReviewBean review: revList){
                // Rows are only written while the database is open; if it is closed, this reply
                // adds nothing and the refresh reads the existing rows.
                if(reviewDatabase != null && reviewDatabase.isOpen())
                    reviewDatabase.insertReview(sharedRouteId,review.getAid(),review.getMyName(),
                            review.getReview(),review.getMakeTime());
            }
            refreshReviewList();
        }
        else {  // downloading failed
            // A failed download is only logged; the user sees no message, and the local rows stay
            // on screen.
            Log.e("DirtTracks", "Download route review Error:" + downResp.getMessage());
        }
    }

    // refresh view
    private void refreshReviewList(){
        Log.d("DirtTracks", "RouteReview:display ReviewList.");
        // Each call builds a new list and adapter, so the scroll position returns to the top.
        reviews = reviewDatabase.listReviews(sharedRouteId);
        Log.d("DirtTracks", "RouteReview:Review number=" + reviews.size());
        if(reviews.size() == 0) {
            Log.d("DirtTracks", "RouteReview:No Review.");
            lastReviewTime = 0;
        }
        else
            lastReviewTime = reviews.get(reviews.size()-1).getMakeTime(); // makeTime of last review

        reviewAdapter = new ReviewListAdapter(context, reviews);
        reviewList.setAdapter(reviewAdapter);
    }
    // format distance with one decimal
    private String formatDistance(float distance){
        // At least one integer digit and exactly one decimal, e.g. 12.345 gives "12.3" and 0 gives
        // "0.0".
        DecimalFormat decimalFormat = new DecimalFormat("##0.0");
        return decimalFormat.format(distance);
    }

    // ----------------------------------------------------------------------
    //  Handler: receive response from server
    // ----------------------------------------------------------------------
    private static class RouteReviewHandler extends Handler {
        /**
         * A weak reference, so pending messages do not keep a finished activity in memory.
         */
        private final WeakReference activityRef;
        public RouteReviewHandler(RouteReviewActivity activity){
            this.activityRef = new WeakReference<RouteReviewActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            RouteReviewActivity activity = (RouteReviewActivity)activityRef.get();
            // A reply that arrives after onDestroy is dropped: the database is closed by then.
            if(activity != null && !activity.isDestroyed()){
                activity.handleResponse(msg);
            }
            else{
                // The same log is written when the activity still exists but is already destroyed.
                Log.e("DirtTracks","RouteReview: WeakReference is GCed====");
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // Message box
    // --------------------------------------------------------------------------------------------
    private void showSnackbar(int msgID){
        final Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(msgID), Snackbar.LENGTH_SHORT);
        snackbar.show();
    }
    // handle the messages from server
    // processing operations
    private void handleResponse(Message msg) {
        // 86 is the upload reply and 87 the download reply; 198 and 199 show the parse and network
        // error messages. Any other code is only logged.
        switch(msg.what){
            case 86:
                handleUploadResult(msg);
                break;
            case 87:
                handleDownloadResult(msg);
                break;

            case 198:
                if(uploading)
                    cancelUpload();
                showSnackbar(R.string.parse_response_error);
                break;
            case 199:
                if(uploading)
                    cancelUpload();
                showSnackbar(R.string.network_error);
                break;
            default:
                Log.v("DirtTracks","Unhandled message: "+msg.what);
        }
    }
}
