/*
 * Receives a job's result as string pairs, such as "status" mapped to "200".
 */
package com.evremex.morningtecsdk.MtJPSDK.Utils;

import java.util.Map;

/**
 * SDK功能结果回调（服务器返回的内容）
 */
public interface MorningTecJPSDKCallbackListener {

	void onResult(Map<String, String> result);
}
