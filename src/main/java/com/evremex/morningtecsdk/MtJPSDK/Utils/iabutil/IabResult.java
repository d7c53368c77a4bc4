/*
 * Carries a Play RESPONSE_CODE and a message to failure callbacks. The code may be 0 when the
 * failure had another cause, such as missing purchase data.
 */
package com.evremex.morningtecsdk.MtJPSDK.Utils.iabutil;

/**
 * Google Play结算服务的返回结果（RESPONSE_CODE与说明）
 */
public class IabResult {

	public final int response;
	public final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}
}
