/*
 * Stores the signed-in account's data in one private preferences file and reads the device's
 * ANDROID_ID. Unset values read as "" or false. Writes use apply, which updates the in-memory
 * preferences at once and saves to disk later, so a get right after a save already sees the new
 * value.
 */
package com.evremex.morningtecsdk.MtJPSDK.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * SDK本地保存数据（SharedPreferences）
 */
public class StringUtils {

	private static final String PREFS_NAME = "MorningTecJPSDK";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static void saveUserId(Context context, String userId) {
		prefs(context).edit().putString("userId", userId).apply();
	}

	public static String getUserId(Context context) {
		return prefs(context).getString("userId", "");
	}

	// 同时保存migrateId所属的userId
	public static void saveMigrateId(Context context, String migrateId) {
		// The owning userId is read at this moment, so saveUserId must run first. For example,
		// saving migrateId "123" while userId is "u1" records "u1" as its owner.
		prefs(context).edit().putString("migrateId", migrateId).putString("migrateUserId", getUserId(context)).apply();
	}

	public static String getMigrateId(Context context) {
		return prefs(context).getString("migrateId", "");
	}

	// 保存的migrateId是否属于当前userId
	public static boolean isTheSameUser(Context context) {
		// False when no migrateId is saved. Also false once a different userId has been saved,
		// until that user's migrateId is saved too.
		return getMigrateId(context).length() > 0 && getUserId(context).equals(prefs(context).getString("migrateUserId", ""));
	}

	public static void savePasswordSetted(Context context, Boolean setted) {
		prefs(context).edit().putBoolean("passwordSetted", setted).apply();
	}

	public static Boolean getIsPasswordSetted(Context context) {
		return prefs(context).getBoolean("passwordSetted", false);
	}

	public static void saveLeftPayInfo(Context context, String payInfo) {
		prefs(context).edit().putString("leftPayInfo", payInfo).apply();
	}

	public static String checkIsPayInfoLeft(Context context) {
		return prefs(context).getString("leftPayInfo", "");
	}

	public static void clearPayInfo(Context context) {
		prefs(context).edit().remove("leftPayInfo").apply();
	}

	// 登出：清除账号信息，保留未发送的订单信息
	public static void clearAllSavedInfo(Context context) {
		// migrateUserId is removed with the rest, so isTheSameUser returns false after this.
		prefs(context).edit().remove("userId").remove("migrateId").remove("migrateUserId").remove("passwordSetted").apply();
	}
}
