/*
 * Offers two ways to gain feature access: watching a rewarded video ad or buying an annual
 * subscription. The rewarded ad is preloaded on create, shown on the watch button, and reloaded
 * after closing; each reward adds one to a stored permission counter. A BillingManager is created
 * with an inner BillingCallback that writes purchase times to app preferences, and purchases are
 * queried again on each resume when the billing client reports OK. Ad pause, resume and destroy
 * calls follow the activity lifecycle.
 */
package com.obvarex.android.dirttracks;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.dirttracks.billing.BillingManager;

import java.util.List;

public class RewardActivity extends AppCompatActivity implements View.OnClickListener, RewardedVideoAdListener {
	private FirebaseAnalytics analytics;
	private BillingManager billingManager;
	private RewardedVideoAd rewardedAd;
	private int permissionCount = 0;	//the stored total after this screen's latest reward
	private ServerApi purchaseReporter;
	private RewardActivity activity;	//给内部 class  BillingCallback  引用用的

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(MyApplication.alwaysEnglish)
			DirtUtils.restoreDefaultLocale(this);
		setContentView(R.layout.activity_reward);
		// Status bar colouring needs the Lollipop window flags; older versions skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
		}
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		activity = this;	//给内部 class  BillingCallback  引用用的
		analytics = FirebaseAnalytics.getInstance(this);
		purchaseReporter = new ServerApi(this);
		findViewById(R.id.btnSubscribe).setOnClickListener(this);
		findViewById(R.id.btnWatchVideo).setOnClickListener(this);

		// MobileAds is initialized before the rewarded ad instance is fetched and loaded.
		MobileAds.initialize(this, getString(R.string.admob_app_id));
		rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
		rewardedAd.setRewardedVideoAdListener(this);
		loadRewardedAd();

		// Created last; its callback reaches the activity through the activity field and the outer
		// methods.
		billingManager = new BillingManager(this, new BillingCallback());
	}

	/**
	 * 载入Rewarded提前下载好，供使用时候直接播放
	 */
	private void loadRewardedAd() {
		// Also called after an ad closes and when the watch button finds no ad ready, so a fresh
		// ad is always being fetched.
		if (rewardedAd != null)
			rewardedAd.loadAd(getString(R.string.rewardedVideo_unit_id), new AdRequest.Builder().build());
	}

	private void logAnalyticsEvent(String event){
		//利用 DeviceId 做独立用户识别
		Bundle bundle = new Bundle();
		bundle.putString("aid", DirtUtils.getDeviceId(this));
		bundle.putLong("time", System.currentTimeMillis());
		analytics.logEvent(event, bundle);
	}

	private void logBillingError(int responseCode){
		Bundle bundle = new Bundle();
		bundle.putInt("responseCode", responseCode);
		analytics.logEvent("Billing_response_NOT_ok_SUBS", bundle);
	}

	private void showSnackbar(String message){
		Snackbar.make(findViewById(R.id.constraintLayout),
				message,Snackbar.LENGTH_SHORT).show();
	}

	private void incrementPermissionCount(){
		// Read, add one, write back, so the count grows across launches; e.g. a stored 2 becomes 3
		// and is kept in permissionCount for the closing message.
		permissionCount = DirtUtils.getAppInt(this, "pref_feature_permissions", 0) + 1;
		DirtUtils.setAppInt(this, "pref_feature_permissions", permissionCount);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onResume() {
		super.onResume();
		rewardedAd.resume(this);
		logAnalyticsEvent("resume_reward");
		Log.d("DirtTracks", "Reward: onResume---");
		// Purchases are queried only when the billing client reports OK.
		if (billingManager != null && billingManager.getBillingClientResponseCode() == BillingClient.BillingResponse.OK) {
			billingManager.queryPurchases();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		rewardedAd.pause(this);
		Log.d("DirtTracks", "Reward: onPause()---");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("DirtTracks", "Reward:onStart---");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("DirtTracks", "Reward:onStop---");
	}

	@Override
	protected void onDestroy() {
		// Ad and billing resources are released before super.onDestroy, and the ad field is
		// cleared.
		if (rewardedAd != null) {
			rewardedAd.destroy(this);
			rewardedAd = null;
		}
		if (billingManager != null) {
			billingManager.destroy();
		}
		super.onDestroy();
		Log.d("DirtTracks", "Reward:onDestroy---");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating a menu, so the toolbar shows no option items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			Log.d("DirtTracks", "Reward :home pressed------");
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.btnSubscribe:
				logAnalyticsEvent("Subscribe_annualy_features");
				int responseCode = billingManager.getBillingClientResponseCode();
				// Only an OK billing client starts the subscription purchase flow; any other code
				// is logged to analytics and explained to the user.
				if (billingManager != null && responseCode == BillingClient.BillingResponse.OK) {
					logAnalyticsEvent("BillingClient_response_ok_SUBS");
					billingManager.initiatePurchaseFlow("dirttracks_annual_subscription_1", BillingClient.SkuType.SUBS);
				} else {
					logBillingError(responseCode);
					// In always-English mode a fixed English hint is shown instead of the
					// localized billing error.
					if(MyApplication.alwaysEnglish)
						showSnackbar("Please set to use your country language instead of English, then restart the app.");
					else {
						int msgId = R.string.error_billing_default;
						if (responseCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE)
							msgId = R.string.error_billing_unavailable;
						showSnackbar(getString(msgId));
					}
				}
				break;
			case R.id.btnWatchVideo:
				logAnalyticsEvent("Watch_rewarded_video");
				// A ready ad plays at once; otherwise a load is started and the user is told to
				// wait.
				if (rewardedAd.isLoaded()) {
					rewardedAd.show();
				} else {
					loadRewardedAd();
					showSnackbar(getString(R.string.wait_for_video_download));
				}
				break;
		}
	}

	@Override
	public void onRewarded(RewardItem rewardItem) {
		Log.d("DirtTracks", "Admob RewardedVideo: onRewarded! currency: " + rewardItem.getType() + "  amount: " +
				rewardItem.getAmount());
		logAnalyticsEvent("Rewarded_admob");
		// The reward is counted at this callback, before the ad closes.
		incrementPermissionCount();
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {
		Log.d("DirtTracks", "Admob RewardedVideo: onRewardedVideoAdLeftApplication---");
	}

	@Override
	public void onRewardedVideoAdClosed() {
		Log.d("DirtTracks", "Admob RewardedVideo: onRewardedVideoAdClosed---");
		loadRewardedAd();
		// permissionCount stays 0 until a reward is earned in this screen, so closing an ad
		// without a reward shows no total.
		if(permissionCount > 0)
			showSnackbar(getString(R.string.total_permissions, permissionCount));
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) {	//loadRewardedAd 失败时才调用
		Log.d("DirtTracks", "Admob RewardedVideo: onRewardedVideoAdFailedToLoad---");
	}

	@Override
	public void onRewardedVideoAdLoaded() {
		Log.d("DirtTracks", "Admob RewardedVideo: onRewardedVideoAdLoaded---");
	}

	@Override
	public void onRewardedVideoAdOpened() {
		Log.d("DirtTracks", "Admob RewardedVideo: onRewardedVideoAdOpened---");
	}

	@Override
	public void onRewardedVideoStarted() {
		Log.d("DirtTracks", "Admob RewardedVideo: onRewardedVideoStarted---");
	}

	@Override
	public void onRewardedVideoCompleted() {
		Log.d("DirtTracks", "Admob RewardedVideo: onRewardedVideoCompleted---");
		logAnalyticsEvent("Rewarded_admob_videoCompleted");
	}

	public void queryPurchases(){
		billingManager.queryPurchases();
	}

	/**
	 *	Handle a callback that purchases were updated from the Billing library
	 */
	private class BillingCallback implements BillingManager.BillingListener {
		@Override
		public void onPurchasesUpdated(List<Purchase> purchases) {
			// The event name includes the number of purchases in this update.
			logAnalyticsEvent("PurchasesUpdated_return_SUBS_" + purchases.size());
			for (Purchase purchase : purchases) {
				long purchaseTime = purchase.getPurchaseTime();
				// Each known SKU stores its purchase time under its own preference key; other SKUs
				// are ignored.
				switch (purchase.getSku()) {
					case "dirttracks_annual_subscription_1":
						Log.d("DirtTracks", "You have got annual feature permission! Congratulations!");
						// Shares the key that onQuerySubscriptionsFinished writes.
						DirtUtils.setAppLong(activity, "pref_annual_feature_permission_purchase_time", purchaseTime);
						logAnalyticsEvent("PurchasesUpdated_feature_permission");
						showSnackbar(getString(R.string.feature_permission_period,
								DirtUtils.formatTimestamp(purchaseTime, 1|2|16)));
						//上传正在付款用户的数据到服务器
						purchaseReporter.uploadPayment(DirtUtils.getDeviceId(activity), getString(R.string.app_name_en),
								getString(R.string.app_version), purchase.getSku(), 1.99f);
						break;
					case "dirttracks_no_ads_1":
						Log.d("DirtTracks", "You have got no ads service! Congratulations!");
						DirtUtils.setAppLong(activity, "PREF_TIME_PAID_NOADS_SERVICE", purchaseTime);
						break;
				}
			}
		}

		@Override
		public void onQuerySubscriptionsFinished(List<Purchase> purchases) {
			// Keeps the latest purchase time among annual subscription purchases; if none is
			// present the stored value becomes 0.
			long maxExpiryDate = 0;
			for (Purchase purchase : purchases) {
				if(purchase.getSku().equals("dirttracks_annual_subscription_1")){
					if(purchase.getPurchaseTime() > maxExpiryDate)
						maxExpiryDate = purchase.getPurchaseTime();
				}
			}
			DirtUtils.setAppLong(activity, "pref_annual_feature_permission_purchase_time", maxExpiryDate);
		}

		@Override
		public void onBillingDisconnected() {
			// Calls queryPurchases on the BillingManager through the activity.
			activity.queryPurchases();
		}

		@Override
		public void onConsumeFinished(String token, @BillingClient.BillingResponse int result) {
			Log.d("DirtTracks", "Consumption finished. Purchase token: " + token + ", result: " + result);
		}
	}
}
