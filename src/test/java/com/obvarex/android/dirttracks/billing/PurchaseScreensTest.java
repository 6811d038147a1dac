/*
 * Robolectric tests of the no-ads purchase screen (PayActivity2), the reward and subscription
 * screen (RewardActivity) and the planning purchase screen (PayActivity3). Each test starts a
 * ReplacementServer on a fresh temporary folder and publishes its address through
 * ServerAddress.PROPERTY, so any payment report lands in that folder's state.json. Whether a
 * purchase succeeds is arranged beforehand through BillingClient's static calls: a click with
 * nothing recorded ends as a cancelled purchase, and a click after recordPurchase succeeds.
 * tearDown undoes that static setup and the property so tests stay independent.
 */
package com.obvarex.android.dirttracks.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.MobileAds;
import com.obvarex.android.dirttracks.DirtUtils;
import com.obvarex.android.dirttracks.PayActivity2;
import com.obvarex.android.dirttracks.PayActivity3;
import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.RewardActivity;
import com.obvarex.android.dirttracks.TrackDatabase;
import com.obvarex.dirttracks.server.ReplacementServer;
import com.obvarex.util.ServerAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** The purchase and reward screens against the billing and rewarded-video stand-ins and the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseScreensTest {

    /**
     * A new folder per test means state.json only ever holds the current test's payments, which
     * reportedPayment relies on when it expects exactly one.
     */
    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();

    private ReplacementServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The address is read back from the running server rather than fixed, then handed to the
        // app through a system property that tearDown clears again.
        server = ReplacementServer.start(0, serverFolder.getRoot());
        System.setProperty(ServerAddress.PROPERTY, server.getAddress());
        app = RuntimeEnvironment.getApplication();
        // the first install year (a free period) is long over
        DirtUtils.setAppLong(app, "APP_INSTALL_TIME", 1L);
    }

    /**
     * BillingClient's recorded purchases and its availability flag are set through static calls,
     * so they would leak into the next test without this reset. For example, the unavailable
     * service left by billingUnavailableOffersNoPurchase would otherwise carry over.
     */
    @After
    public void tearDown() throws Exception {
        BillingClient.clearPurchases();
        // The server is stopped only after billing is reset; the property is cleared last so
        // nothing later in the test run resolves this test's address.
        BillingClient.setServiceAvailable(true);
        server.stop();
        System.clearProperty(ServerAddress.PROPERTY);
    }

    /**
     * Runs every task queued on the main looper, so callbacks that screens post after a click have
     * finished before the assertions read state.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() drives the activity through create, start and resume; idling afterwards lets the
     * billing queries started on launch fill in the price and button state.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        idle();
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idles first so a snackbar posted by the click is attached. If none is shown, the lookup
     * returns null and the cast call fails with an exception rather than returning a value.
     */
    private static String snackbar(Activity activity) {
        idle();
        return text(activity, android.support.design.R.id.snackbar_text);
    }

    /** The one payment report the server received. */
    private JSONObject reportedPayment() throws Exception {
        File state = new File(serverFolder.getRoot(), "state.json");
        long end = System.currentTimeMillis() + 10000;
        while (!state.isFile() && System.currentTimeMillis() < end) Thread.sleep(10);
        JSONArray payments = JSON.parseObject(new String(Files.readAllBytes(state.toPath()), "UTF-8"))
                .getJSONArray("payments");
        // Exactly one entry is expected: a cancelled attempt earlier in the same test must not
        // have produced a report.
        assertEquals(1, payments.size());
        return payments.getJSONObject(0);
    }

    /**
     * Opens its own TrackDatabase on each call and closes it in finally, so each reading is taken
     * fresh and no connection stays open between the before and after counts.
     */
    private int totalFeatureNumber() {
        TrackDatabase db = new TrackDatabase(app);
        db.open();
        try {
            return db.getTotalFeatureNumber();
        } finally {
            db.close();
        }
    }

    @Test
    public void withoutPurchaseNoAdsScreenShowsPriceAndCancelledPurchaseGrantsNothing() {
        PayActivity2 screen = open(PayActivity2.class).get();
        // The shown price comes from the billing product details loaded when the screen opens,
        // which is why open() idles.
        assertEquals("USD0.99", text(screen, R.id.tvPayment));
        assertTrue(screen.findViewById(R.id.btnConfirm).isEnabled());
        assertTrue(DirtUtils.shouldShowAds(app));

        screen.findViewById(R.id.btnConfirm).performClick();   // the stand-in's user cancels
        idle();
        assertTrue(DirtUtils.shouldShowAds(app));
        assertTrue(screen.findViewById(R.id.btnConfirm).isEnabled());
    }

    @Test
    public void noAdsPurchaseTurnsAdsOffAndIsReported() throws Exception {
        PayActivity2 screen = open(PayActivity2.class).get();
        // Recording the no-ads product as an INAPP purchase before the click is what makes the
        // following purchase flow succeed.
        BillingClient.recordPurchase("dirttracks_no_ads_1", BillingClient.SkuType.INAPP);
        screen.findViewById(R.id.btnConfirm).performClick();
        idle();

        assertFalse(DirtUtils.shouldShowAds(app));
        // After a successful no-ads purchase the confirm button is disabled, so the product cannot
        // be bought twice from this screen.
        assertFalse(screen.findViewById(R.id.btnConfirm).isEnabled());
        JSONObject payment = reportedPayment();
        assertEquals("dirttracks_no_ads_1", payment.getString("sku"));
        assertEquals("USD0.99", payment.getString("pyr"));
        assertEquals(3.49f, payment.getFloatValue("prc"), 0);
    }

    @Test
    public void annualSubscriptionGivesFeaturePermissionAndIsReported() throws Exception {
        // The first click has nothing recorded and ends as cancelled. The second click follows a
        // recorded SUBS purchase, which shows that only a completed subscription grants
        // permission.
        RewardActivity screen = open(RewardActivity.class).get();
        assertFalse(DirtUtils.hasAnyPermission(app));

        screen.findViewById(R.id.btnSubscribe).performClick();   // cancelled
        idle();
        assertFalse(DirtUtils.hasAnyPermission(app));

        BillingClient.recordPurchase("dirttracks_annual_subscription_1", BillingClient.SkuType.SUBS);
        screen.findViewById(R.id.btnSubscribe).performClick();
        idle();
        assertTrue(DirtUtils.hasAnnualPermission(app));
        assertTrue(DirtUtils.hasAnyPermission(app));
        JSONObject payment = reportedPayment();
        assertEquals("dirttracks_annual_subscription_1", payment.getString("sku"));
        // For the subscription, pyr carries the device id from DirtUtils.getDeviceId rather than a
        // price string.
        assertEquals(DirtUtils.getDeviceId(app), payment.getString("pyr"));
    }

    @Test
    public void rewardsGiveFeaturePermissionAndAddUpOverVisits() {
        ActivityController<RewardActivity> first = open(RewardActivity.class);
        assertFalse(DirtUtils.hasAnyPermission(app));
        // The rewarded-video instance is fetched for the application, so it is the same one the
        // open RewardActivity listens on; completing it delivers the reward synchronously.
        MobileAds.getRewardedVideoAdInstance(app).simulateVideoCompleted();
        assertTrue(DirtUtils.hasAnyPermission(app));
        first.pause().stop().destroy();

        open(RewardActivity.class);
        MobileAds.getRewardedVideoAdInstance(app).simulateVideoCompleted();
        assertEquals(2, DirtUtils.getAppInt(app, "pref_feature_permissions", 0));
    }

    @Test
    public void planningPurchaseAdds50ToDatabaseTotalAndIsReported() throws Exception {
        // The controller is kept so the screen can be destroyed at the end of the test.
        ActivityController<PayActivity3> controller = open(PayActivity3.class);
        PayActivity3 screen = controller.get();
        assertEquals("USD0.99", text(screen, R.id.tvPayment));
        // The total is read before buying because the database may not start at 0; the purchase
        // must add exactly 50, for example 0 becomes 50.
        int before = totalFeatureNumber();

        BillingClient.recordPurchase("dirttracks_geocoding_planning_2", BillingClient.SkuType.INAPP);
        screen.findViewById(R.id.btnConfirm).performClick();
        idle();
        assertEquals(before + 50, totalFeatureNumber());
        JSONObject payment = reportedPayment();
        assertEquals("dirttracks_geocoding_planning_2", payment.getString("sku"));
        assertEquals(0.99f, payment.getFloatValue("prc"), 0);
        controller.pause().stop().destroy();
    }

    @Test
    public void billingUnavailableOffersNoPurchase() {
        // With the service unavailable, even a recorded subscription is never reached. Subscribing
        // shows the unavailable error, PayActivity2 shows no price with a disabled confirm, and
        // tapping its payment row repeats the error.
        BillingClient.setServiceAvailable(false);
        BillingClient.recordPurchase("dirttracks_annual_subscription_1", BillingClient.SkuType.SUBS);

        RewardActivity reward = open(RewardActivity.class).get();
        reward.findViewById(R.id.btnSubscribe).performClick();
        assertEquals(app.getString(R.string.error_billing_unavailable), snackbar(reward));
        assertFalse(DirtUtils.hasAnyPermission(app));

        PayActivity2 pay = open(PayActivity2.class).get();
        assertFalse(pay.findViewById(R.id.btnConfirm).isEnabled());
        assertEquals("", text(pay, R.id.tvPayment));
        pay.findViewById(R.id.llPayment).performClick();
        assertEquals(app.getString(R.string.error_billing_unavailable), snackbar(pay));
    }
}
