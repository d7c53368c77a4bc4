/*
 * Robolectric tests that drive MorningTecJPSDK as a game would, against the local login server and
 * the in-memory Play billing service. Each test gets a new ANDROID_ID, a set-up Activity and an
 * SDK whose billing connection has been delivered. Server calls are awaited through a queue.
 * Purchases go through purchaseItem, a wait for the login server to record the purchase start, a
 * simulated checkout from the billing service, and onActivityResult. The login server's users and
 * tracks are static and survive from test to test, so tracks are filtered by userId.
 */
package com.evremex.morningtecsdk.MtJPSDK;

import static com.evremex.morningtecsdk.MtJPSDK.SampleGame.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.billing.PlayBillingService;

import example.login.LoginServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MorningTecJPSDKTest {

	private PlayBillingService play;
	private Activity activity;
	private MorningTecJPSDK sdk;

	@Before
	public void startGame() throws Exception {
		play = SampleGame.device(UUID.randomUUID().toString());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		sdk = startSdk();
	}

	private MorningTecJPSDK startSdk() {
		MorningTecJPSDK started = new MorningTecJPSDK(activity);
		started.onCreate(activity);
		// Runs the main looper so the billing service connection that bindService queued is
		// delivered before the test calls in.
		shadowOf(Looper.getMainLooper()).idle();
		return started;
	}

	private String login() throws Exception {
		// initialize must succeed first; guestLoginAndLogout expects "600" from guestLogin without
		// it.
		assertEquals("200", await(sdk::initialize).get("status"));
		Map<String, String> login = await(sdk::guestLogin);
		assertEquals("200", login.get("status"));
		return login.get("userId");
	}

	@Test
	public void openPagesAndSupportMail() {
		sdk.openHomePageUrl();
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, home.getAction());
		assertEquals("https://game.example/", home.getDataString());
		sdk.openOfficialTwitterPageUrl();
		assertEquals("https://twitter.com/example_official", shadowOf(activity).getNextStartedActivity().getDataString());

		sdk.openCSMail("u42", "1", "S-Sakura", "2.3.4");
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@mail.example", mail.getDataString());
		assertEquals("【百姫退魔】お問い合わせ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("【ユーザーID】u42") && text.contains("【現在サーバー】S-Sakura") && text.contains("【アプリバージョン】2.3.4"));
	}

	@Test
	public void foxEvents() {
		// The price string "120" is expected to arrive as 120.0, the quantity "2" as 2, and the
		// currency as JPY.
		sdk.foxPlayerPurchasedItem("p1", "gem_120", "120", "2", 7);
		sdk.foxPlayerEventCalledWithEventNameAndEventId("tutorial_end", 3, "p1");
		assertEquals("trackEvent _purchase id=7 buid=p1 price=120.0 currency=JPY sku=gem_120 quantity=2",
				ShadowLog.getLogsForTag("Fox").get(0).msg);
		assertTrue(ShadowLog.getLogsForTag("Fox").get(1).msg.startsWith("trackEvent tutorial_end id=3 buid=p1 "));
	}

	@Test
	public void guestLoginAndLogout() throws Exception {
		// without initialize the server refuses the token: HTTP 401 reaches onError
		assertEquals("600", await(sdk::guestLogin).get("status"));
		String userId = login();
		assertEquals(userId, sdk.getUserId());
		sdk.userLogout();
		// Expects the empty string, which is what an unset userId reads as.
		assertEquals("", sdk.getUserId());
	}

	@Test
	public void getMigrateId() throws Exception {
		// An empty userId is expected to give status 401.
		assertEquals("401", await(listener -> sdk.getMigrateId("", listener)).get("status"));
		String userId = login();
		String migrateId = await(listener -> sdk.getMigrateId(userId, listener)).get("migrateId");
		// The login server gives each account one fixed migrateId, so asking twice returns the
		// same value.
		assertEquals(migrateId, await(listener -> sdk.getMigrateId(userId, listener)).get("migrateId"));
	}

	@Test
	public void setMigratePassAndMigratedevice() throws Exception {
		// Checked before any login: a blank password expects 301, a mismatched pair 302, a
		// four-character pair 303, and a valid matching pair 304.
		assertEquals("301", await(listener -> sdk.setMigratePass(" ", "abc123", listener)).get("status"));
		assertEquals("302", await(listener -> sdk.setMigratePass("abc123", "abc124", listener)).get("status"));
		assertEquals("303", await(listener -> sdk.setMigratePass("ab12", "ab12", listener)).get("status"));
		assertEquals("304", await(listener -> sdk.setMigratePass("abc123", "abc123", listener)).get("status"));
		String userId = login();
		String migrateId = await(listener -> sdk.getMigrateId(userId, listener)).get("migrateId");
		assertFalse(sdk.isPasswordSet());
		assertEquals("200", await(listener -> sdk.setMigratePass("abc123", "abc123", listener)).get("status"));
		assertTrue(sdk.isPasswordSet());
		// A migrateId with an extra leading "0" expects 304, and the right migrateId with a wrong
		// password expects 303.
		assertEquals("304", await(listener -> sdk.migratedevice("0" + migrateId, "abc123", listener)).get("status"));
		assertEquals("303", await(listener -> sdk.migratedevice(migrateId, "abc", listener)).get("status"));

		// the player's new device, with an account of its own and so a migrateId of its own
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
		String newUserId = login();
		// The second device's own account is expected to have a different migrateId from the
		// first.
		assertFalse(migrateId.equals(await(listener -> sdk.getMigrateId(newUserId, listener)).get("migrateId")));
		// Migrating with the first account's migrateId and password makes the login server map the
		// new device's id to that account.
		assertEquals("200", await(listener -> sdk.migratedevice(migrateId, "abc123", listener)).get("status"));
		assertEquals(userId, sdk.getUserId());
	}

	private Map<String, String> purchase(String userId, String sku) throws Exception {
		BlockingQueue<Map<String, String>> results = new LinkedBlockingQueue<>();
		// Baseline count, so that waiting for tracked + 1 needs a new client-start track rather
		// than one from an earlier purchase by the same user.
		int tracked = tracks(userId, 0).size();
		sdk.purchaseItem(sku, results::add);
		tracks(userId, tracked + 1); // the player is on Play's checkout screen once client-start has arrived
		ActivityResult checkout = play.checkout();
		// 10001 is EvreMexIabUtil.REQUEST_CODE.
		sdk.onActivityResult(10001, checkout.getResultCode(), checkout.getResultData());
		// Null if no result arrives within 10 s.
		return results.poll(10, TimeUnit.SECONDS);
	}

	/** "verifyResult orderId" of each billing track the login server received for this user, once it has count. */
	private List<String> tracks(String userId, int count) throws Exception {
		List<String> tracks = new ArrayList<>();
		// Up to 100 polls, 100 ms apart, so about 10 s in all. It returns whatever matched even if
		// that is fewer than count, leaving the caller's assertion to fail.
		for (int wait = 0; wait < 100; wait++) {
			tracks.clear();
			for (String track : LoginServer.tracks) {
				JSONObject json = new JSONObject(track);
				if (json.getString("userId").equals(userId)) {
					// For example, a purchase's first track gives "client-start " with an empty
					// orderId.
					tracks.add(json.getString("verifyResult") + " " + json.getString("orderId"));
				}
			}
			if (tracks.size() >= count) {
				break;
			}
			Thread.sleep(100);
		}
		return tracks;
	}

	@Test
	public void unpaidCheckoutLeavesNoPayInfo() throws Exception {
		// No login, and checkout is unpaid by default, so the billing service returns
		// RESULT_CANCELED. The expected status is 301.
		assertEquals("301", purchase("", "gem_120").get("status"));
		assertEquals("", sdk.checkIsPayInfoLeft());
	}

	@Test
	public void paidPurchaseIsTrackedAndCleared() throws Exception {
		String userId = login();
		// From now on, checkout returns RESULT_OK with new order data and records the item as
		// owned.
		play.setPaid(true);
		Map<String, String> result = purchase(userId, "gem_120");
		assertEquals("200", result.get("status"));
		assertEquals("gem_120", result.get("productId"));
		String orderId = result.get("googleOrderId");
		assertEquals(orderId, new JSONObject(sdk.checkIsPayInfoLeft()).getString("googleOrderId"));
		// Tracks are listed in the order the server received them.
		assertEquals(List.of("client-start ", "client-ok " + orderId), tracks(userId, 2));

		sdk.clearPayInfo();
		assertEquals("", sdk.checkIsPayInfoLeft());
		assertEquals("client-clear " + orderId, tracks(userId, 3).get(2));
		// consumed, so it can be bought again
		assertEquals("200", purchase(userId, "gem_120").get("status"));
	}

	@Test
	public void purchaseHeldByPlayAtStartIsSavedAsLeftPayInfo() throws Exception {
		// The first SDK is shut down, and a purchase is made directly on the billing service, so
		// Play holds one that was never consumed.
		sdk.onDestroy();
		play.setPaid(true);
		// Sets gem_500 as the sku that the next checkout records.
		play.getBuyIntent(3, activity.getPackageName(), "gem_500", "inapp", "");
		String orderId = new JSONObject(play.checkout().getResultData().getStringExtra("INAPP_PURCHASE_DATA")).getString("orderId");
		sdk = startSdk();
		// The restarted SDK's setup query is expected to find that purchase and save it as left
		// pay info.
		assertEquals(orderId, new JSONObject(sdk.checkIsPayInfoLeft()).getString("googleOrderId"));
	}
}
