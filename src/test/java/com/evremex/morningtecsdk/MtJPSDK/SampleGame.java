/*
 * Test-side helpers that MorningTecJPSDKTest imports, plus a run-through test that plays a game's
 * calls in order and prints each result. device sets the ANDROID_ID, starts the login server and
 * wires a billing service into Robolectric's bindService. await turns a callback job into a
 * blocking call. The run-through never calls setPaid, so its checkout ends cancelled.
 */
package com.evremex.morningtecsdk.MtJPSDK;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.billing.PlayBillingService;
import com.evremex.morningtecsdk.MtJPSDK.Utils.MorningTecJPSDKCallbackListener;

import example.login.LoginServer;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A game's part: creates the SDK in its Activity and calls each job. Run: mvn -B -ntp test -Dtest=SampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class SampleGame {

	/** A device: its ANDROID_ID, the login server and Google Play's billing service. */
	static PlayBillingService device(String androidId) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		LoginServer.start();
		PlayBillingService play = new PlayBillingService(app);
		// Registers the billing service for the same bind intent and package that EvreMexIabUtil
		// builds, so its bindService connects here. This must happen before the SDK binds.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), play);
		return play;
	}

	/** Calls a job and waits for its result. */
	static Map<String, String> await(Consumer<MorningTecJPSDKCallbackListener> job) throws InterruptedException {
		BlockingQueue<Map<String, String>> results = new LinkedBlockingQueue<>();
		// The queue's add serves as the callback, so a result from any thread lands in the queue.
		job.accept(results::add);
		// Returns null after 10 s without a result, so a caller's get then throws
		// NullPointerException.
		return results.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void play() throws Exception {
		PlayBillingService play = device("sample-device-1");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MorningTecJPSDK sdk = new MorningTecJPSDK(activity);
		sdk.onCreate(activity);
		// Delivers the queued billing service connection before the first job runs.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("initialize: " + await(sdk::initialize));
		System.out.println("guestLogin: " + await(sdk::guestLogin));
		System.out.println("getUserId: " + sdk.getUserId());
		System.out.println("getMigrateId: " + await(listener -> sdk.getMigrateId(sdk.getUserId(), listener)));

		BlockingQueue<Map<String, String>> purchase = new LinkedBlockingQueue<>();
		// Checkout is unpaid here, so the printed purchase result is the cancelled outcome.
		sdk.purchaseItem("gem_120", purchase::add);
		// the player leaves Play's checkout screen; the game's Activity forwards its result
		ActivityResult checkout = play.checkout();
		sdk.onActivityResult(10001, checkout.getResultCode(), checkout.getResultData());
		System.out.println("purchaseItem: " + purchase.poll(10, TimeUnit.SECONDS));

		sdk.onDestroy();
	}
}
