/*
 * Receives one HttpUtil result, the response text or the exception, on the request's worker
 * thread.
 */
package com.evremex.morningtecsdk.MtJPSDK.Utils;

/**
 * HttpUtil请求结果回调
 */
public interface HttpCallbackListener {

	void onFinish(String response);

	void onError(Exception e);
}
