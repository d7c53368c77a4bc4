/*
 * Parses one INAPP_PURCHASE_DATA JSON string and keeps it with its signature. The constructor
 * throws JSONException when the text is not JSON or lacks purchaseToken or productId. A missing
 * orderId becomes an empty string.
 */
package com.evremex.morningtecsdk.MtJPSDK.Utils.iabutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个购买订单（INAPP_PURCHASE_DATA及其签名）
 */
public class Purchase {

	/**
	 * Kept exactly as received, so the signed text stays available next to its signature.
	 */
	private final String originalJson;
	private final String signature;
	private final String orderId;
	private final String token;
	private final String sku;

	public Purchase(String originalJson, String signature) throws JSONException {
		JSONObject json = new JSONObject(originalJson);
		this.originalJson = originalJson;
		this.signature = signature;
		this.orderId = json.optString("orderId");
		this.token = json.getString("purchaseToken");
		this.sku = json.getString("productId");
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getToken() {
		return token;
	}

	public String getSku() {
		return sku;
	}
}
