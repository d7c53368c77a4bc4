/*
 * Stand-in for Google Play's in-app billing service and its checkout screen, which can't be had here.
 * Purchases are kept in memory. Checkout is unpaid unless a test's own call to setPaid(true) says otherwise.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends IInAppBillingService.Stub {

	private final Context context;
	// sku -> {purchase data, signature}, until consumed
	private final Map<String, String[]> owned = new LinkedHashMap<>();
	private boolean paid;
	private String checkoutSku;

	public PlayBillingService(Context context) {
		this.context = context;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		if (owned.containsKey(sku)) {
			bundle.putInt("RESPONSE_CODE", 7); // ITEM_ALREADY_OWNED
			return bundle;
		}
		checkoutSku = sku;
		Intent checkout = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, checkout, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/** What the checkout screen of the last getBuyIntent hands back to onActivityResult. */
	public ActivityResult checkout() throws JSONException {
		if (!paid) {
			return new ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		}
		String data = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("productId", checkoutSku)
				.put("purchaseState", 0).put("purchaseToken", UUID.randomUUID().toString()).toString();
		// The signature here is a hex hash code of the data, unlike Google Play, which signs
		// purchase data with RSA and sends the signature in Base64.
		String signature = Integer.toHexString(data.hashCode());
		owned.put(checkoutSku, new String[] {data, signature});
		return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (String[] purchase : owned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.values().removeIf(purchase -> purchase[0].contains("\"" + purchaseToken + "\"")) ? 0 : 8; // 8: ITEM_NOT_OWNED
	}
}
