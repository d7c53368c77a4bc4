/*
 * Receives a purchase's outcome as string key-value pairs.
 */
package com.evremex.morningtecsdk.MtJPSDK.Utils;

import java.util.Map;

/**
 * 用户购买结果回调
 */
public interface UserPurchaseCallbackListener {

	void onUserPurchaseResult(Map<String, String> result);
}
