/*
 * Connects to Google Play's in-app billing v3 service and runs one-time purchases through it. The
 * constructor starts an asynchronous bind. When the connection arrives, the code checks that inapp
 * billing is supported, reports the setup result, fetches the purchases Play still holds, hands
 * them to the query listener as an Inventory and consumes each one. purchase asks Play for a buy
 * intent and opens its checkout screen under REQUEST_CODE. The host Activity's result must then go
 * to handleActivityResult, which parses the purchase, consumes it and reports to the listener of
 * the latest purchase call.
 */
package com.evremex.morningtecsdk.MtJPSDK.Utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.evremex.morningtecsdk.MtJPSDK.Utils.iabutil.IabResult;
import com.evremex.morningtecsdk.MtJPSDK.Utils.iabutil.Inventory;
import com.evremex.morningtecsdk.MtJPSDK.Utils.iabutil.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play应用内结算（In-app Billing v3）辅助类
 */
public class EvreMexIabUtil {

	public interface OnStartSetupFinishedListener {
		void onSetupSuccess();
		void onSetupFail(IabResult result);
		void onSetupError();
	}

	public interface OnQueryFinishedListener {
		void onQuerySuccess(Inventory inv);
		void onQueryFail(IabResult result);
		void onQueryError();
	}

	public interface OnPurchaseFinishedListener {
		void onPurchaseSuccess(Purchase info);
		void onPurchaseFail(IabResult result);
		void onPurchError();
	}

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	// MorningTecJPSDK.onActivityResult 检查的请求码
	public static final int REQUEST_CODE = 10001;

	private final Context context;
	private final OnQueryFinishedListener queryListener;
	/**
	 * Must be set before the connection arrives, because onServiceConnected calls it without a
	 * check. The bind result is delivered on the main thread after the constructor returns, so
	 * setting it right after construction on that thread is in time.
	 */
	private OnStartSetupFinishedListener setupListener;
	private OnPurchaseFinishedListener purchaseListener;
	/**
	 * Null until onServiceConnected runs, and set back to null on disconnect and in dispose.
	 */
	private IInAppBillingService service;

	private final ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = IInAppBillingService.Stub.asInterface(binder);
			try {
				// Play answers 0 for OK. Any other code goes to onSetupFail with that code, and
				// then neither onSetupSuccess nor the purchase query runs.
				int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
				if (response != 0) {
					setupListener.onSetupFail(new IabResult(response, "billing v3 not supported"));
					return;
				}
			} catch (RemoteException e) {
				setupListener.onSetupError();
				return;
			}
			setupListener.onSetupSuccess();
			// The query runs only after a successful check, so held purchases reach the query
			// listener after onSetupSuccess, in the same main-thread callback.
			queryPurchases();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public EvreMexIabUtil(Context context, OnQueryFinishedListener queryListener) {
		this.context = context;
		this.queryListener = queryListener;
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// The boolean that bindService returns is not read, so if no service answers this intent,
		// neither setup callback fires.
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	public void setOnStartSetupFinishedListener(OnStartSetupFinishedListener listener) {
		this.setupListener = listener;
	}

	// 查询未消耗的购买，交给监听后消耗
	private void queryPurchases() {
		List<Purchase> purchases = new ArrayList<Purchase>();
		try {
			Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
			int response = owned.getInt("RESPONSE_CODE");
			if (response != 0) {
				queryListener.onQueryFail(new IabResult(response, "query purchases failed"));
				return;
			}
			List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are parallel: signature i belongs to purchase data i. If any entry is
			// not valid JSON, the whole query reports onQueryError and nothing is consumed.
			for (int i = 0; i < data.size(); i++) {
				purchases.add(new Purchase(data.get(i), signatures.get(i)));
			}
		} catch (RemoteException | JSONException e) {
			queryListener.onQueryError();
			return;
		}
		// The listener gets the inventory before consumption starts, and the Inventory holds this
		// same list object.
		queryListener.onQuerySuccess(new Inventory(purchases));
		for (Purchase purchase : purchases) {
			consume(purchase);
		}
	}

	public void purchase(Activity activity, String sku, OnPurchaseFinishedListener listener) {
		// Stored first so that handleActivityResult can reach it. A later call replaces it, so
		// only the latest caller's listener hears the checkout result.
		purchaseListener = listener;
		if (service == null) {
			listener.onPurchError();
			return;
		}
		try {
			Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buy.getInt("RESPONSE_CODE");
			if (response != 0) {
				listener.onPurchaseFail(new IabResult(response, "unable to buy " + sku));
				return;
			}
			PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
			// The empty Intent is the fill-in, and the three zeros are flagsMask, flagsValues and
			// extraFlags, so the checkout intent is sent unchanged.
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			listener.onPurchError();
		}
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled checkout takes this branch before its RESPONSE_CODE is read, so it reaches
		// onPurchError rather than onPurchaseFail. For example, the test billing service's unpaid
		// checkout returns RESULT_CANCELED with code 1.
		if (resultCode == Activity.RESULT_CANCELED || data == null) {
			purchaseListener.onPurchError();
			return;
		}
		int response = data.getIntExtra("RESPONSE_CODE", 0);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		// A missing RESPONSE_CODE extra counts as 0 here. For example, RESULT_OK with code 7 gives
		// onPurchaseFail carrying 7, and code 0 with no purchase data gives onPurchaseFail
		// carrying 0.
		if (resultCode != Activity.RESULT_OK || response != 0 || purchaseData == null) {
			purchaseListener.onPurchaseFail(new IabResult(response, "purchase failed"));
			return;
		}
		Purchase purchase;
		try {
			purchase = new Purchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
		} catch (JSONException e) {
			purchaseListener.onPurchError();
			return;
		}
		// Success is reported after the consume attempt whether or not that attempt worked, since
		// consume only prints its error.
		consume(purchase);
		purchaseListener.onPurchaseSuccess(purchase);
	}

	// 消耗后可再次购买；失败时Play仍持有，下次启动时查询到
	private void consume(Purchase purchase) {
		try {
			service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void dispose() {
		// unbindService throws IllegalArgumentException when the connection is not bound, so
		// dispose must run at most once per instance.
		context.unbindService(connection);
		service = null;
	}
}
