/*
 * Wraps the game's account, billing and tracking calls behind one object. Each request goes
 * through HttpUtil, and the account requests carry the access token that initialize obtains. Their
 * results reach the caller's listener as a flat string map built by parseJSON2Map. Login and
 * migration results are stored through StringUtils, so getUserId, isPasswordSet and getMigrateId
 * read state written by earlier calls. onCreate must run before purchaseItem or openCSMail, since
 * it stores the Activity and builds the billing helper; onActivityResult and onDestroy forward to
 * that helper. Finished purchases are kept as pending receipts until clearPayInfo, and each
 * billing stage is reported to the track endpoint.
 */
package com.evremex.morningtecsdk.MtJPSDK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Base64;

import co.cyberz.fox.Fox;
import co.cyberz.fox.service.FoxEvent;

import com.appsflyer.AppsFlyerLib;
import com.evremex.morningtecsdk.MtJPSDK.Utils.HttpCallbackListener;
import com.evremex.morningtecsdk.MtJPSDK.Utils.HttpUtil;
import com.evremex.morningtecsdk.MtJPSDK.Utils.EvreMexIabUtil;
import com.evremex.morningtecsdk.MtJPSDK.Utils.MorningTecJPSDKCallbackListener;
import com.evremex.morningtecsdk.MtJPSDK.Utils.StringUtils;
import com.evremex.morningtecsdk.MtJPSDK.Utils.UserPurchaseCallbackListener;
import com.evremex.morningtecsdk.MtJPSDK.Utils.iabutil.IabResult;
import com.evremex.morningtecsdk.MtJPSDK.Utils.iabutil.Inventory;
import com.evremex.morningtecsdk.MtJPSDK.Utils.iabutil.Purchase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 百姫退魔SDK外部利用类，本类提供所有SDK功能<BR>
 *  [1] initialize 初始化SDK<BR>
 *  [2] guestLogin 游客登录方法(依赖 [1])<BR>
 *  [3] getUserId 获取当前玩家id（依赖 [2]）<BR>
 *  [4] getMigrateId 获取migrateId（依赖 [2]）<BR>
 *  [5] userLogout 登出方法（依赖 [2]） <BR>
 *  [6] isPasswordSet 判断密码是否被设置<BR>
 *  [7] setMigratePass 设置密码（依赖 [6]）<BR>
 *  [8] migratedevice 移动旧账号（依赖 [2]）<BR>
 *  [9] purchaseItem 购买产品<BR>
 *  Life Cycle <BR>
 *  [10] onCreate<BR>
 *  [11] onStart<BR>
 *  [12] onRestart<BR>
 *  [13] onResume<BR>
 *  [14] onPause<BR>
 *  [15] onStop<BR>
 *  [16] onDestroy<BR>
 *  [17] onActivityResult<BR>
 */
@SuppressWarnings("deprecation")
public class MorningTecJPSDK {
	
	/*
	 * sdk游戏上下文
	 */
	private Context context;
	
	/*
	 * Iab 辅助类
	 */
	private EvreMexIabUtil mTecJPIabUtil;
	
	/*
	 * 当前Token保存变量
	 */
	private String accessToken;
	
	/*
	 * 当前游戏主Activity
	 */
	static Activity activity;
	
	/**
     * 构造函数
     * 
     * @param context 传入上下文
     * 
     */
	public MorningTecJPSDK(Context context) {
		super();
		// The context is reused for device id lookup, StringUtils storage, starting browser
		// intents and building the billing helper in onCreate.
		this.context = context;
	}

	/**
	 * sdk初始化函数，获取access_token
	 * 
	 * @param sdkCallback
	 *            初始化回调监听类
	 */
	public void initialize(final MorningTecJPSDKCallbackListener sdkCallback) {

		// Client-credentials token request; the credential string is passed to
		// HttpUtil.sendPostRequestForToken as given. Until this call succeeds, accessToken keeps
		// its default null and later requests send that.
		String urlStr = "https://login.example:8443/oauth/token";
		String reqProperty = "grant_type=client_credentials";
		String bAutoStr = "CLIENT_ID:CLIENT_SECRET";
		
		HttpUtil.sendPostRequestForToken(urlStr, reqProperty, bAutoStr,new HttpCallbackListener() {

			@Override
			public void onFinish(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					// If access_token is absent, getString throws, so the catch reports status 400
					// rather than the check failing.
					if(jsonObject.getString("access_token") != null){
						accessToken = jsonObject.getString("access_token");
						// The reply map holds strings only, e.g. status comes back as "200",
						// because parseJSON2Map reads every value with getString.
						sdkCallback.onResult(parseJSON2Map("{\"status\":200,\"token\":\"" + accessToken + "\",\"message\":\"init ok\"}"));
					}
				} catch (JSONException e) {
					sdkCallback.onResult(parseJSON2Map("{\"status\":400,\"message\":\"init failed\"}"));
				}
				 
			}

			@Override
			public void onError(Exception e) {
				// Network failures report status 600 and carry no server text.
				sdkCallback.onResult(parseJSON2Map("{\"status\":600,\"message\":\"network failed\"}"));
			}

		});

	}

	/**
	 * sdk用户登录函数
	 * 
	 * @param sdkCallback
	 *            登录回调监听类
	 */
	public void guestLogin(final MorningTecJPSDKCallbackListener sdkCallback) {
		// The device id is inserted with plain String.replace, without URL encoding.
		String udId = StringUtils.getDeviceId(this.context);
		String urlStr = "https://login.example:8443/user/guestLogin?udid={0}&os=1"
				.replace("{0}", udId);

		HttpUtil.sendGetRequest(urlStr, accessToken,new HttpCallbackListener() {

			@Override
			public void onFinish(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					// Only status 200 updates the stored userId and password flag; other statuses
					// are still forwarded whole. isPassSet 1 gives true, 0 gives false.
					int status = jsonObject.getInt("status");
					if (status == 200) {
						String userId = jsonObject.getString("userId");
						StringUtils.saveUserId(context,userId);
						Boolean migratePasswordSet = false;
						int isPassSetVal = jsonObject.getInt("isPassSet");
						if(isPassSetVal > 0){
							migratePasswordSet = true;
						}
						StringUtils.savePasswordSetted(context,migratePasswordSet);
					}
				} catch (JSONException e) {
					// A parse failure is only logged; the callback still runs, and a non-JSON body
					// turns into an empty map.
					e.printStackTrace();
				}
				// 这里将服务器返回的所有内容回调给游戏,游戏根据返回的内容为自己所用。
				sdkCallback.onResult(parseJSON2Map(response));
			}

			@Override
			public void onError(Exception e) {
				sdkCallback.onResult(parseJSON2Map("{\"status\":600,\"message\":\"network failed\"}"));
			}

		});
	}
	
	/**
	 * 获取userId函数(获得共享数据)
	 * 
	 * @return userId
	 */
	public String getUserId() {
		
		// Returns the id stored by guestLogin or migratedevice.
		return StringUtils.getUserId(context);
	}
		
	/**
	 * 获取migrateId函数
	 * 
	 * @param userId (调用着请确保userId存在，不存在时应提示游戏玩家必须登陆后才能获取migrateId)
	 * @param sdkCallback
	 *            请求回调监听类
	 */
	public void getMigrateId(String userId, final MorningTecJPSDKCallbackListener sdkCallback) {
		// An empty id answers 401 at once, with no request.
		if(userId.length() == 0){
			sdkCallback.onResult(parseJSON2Map("{\"status\":401,\"message\":\"please login firstly\"}"));
		}else{
			String migrateIdSaved = StringUtils.getMigrateId(context);
			String udId = StringUtils.getDeviceId(context);
			
			// When isTheSameUser returns true, the cached migrateId is sent back as a built 200
			// reply with no request. Otherwise the server is asked, and a 200 reply refreshes the
			// cache.
			if(!StringUtils.isTheSameUser(context)){
				String urlStr = "https://login.example:8443/user/getMigrateid?udid={0}&userId={1}"
						.replace("{0}", udId).replace("{1}", userId);

				HttpUtil.sendGetRequest(urlStr, accessToken,new HttpCallbackListener() {

					@Override
					public void onFinish(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							int status = jsonObject.getInt("status");
							if (status == 200) {
								String migrateId = jsonObject.getString("migrateId");
								StringUtils.saveMigrateId(context,migrateId);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// 这里将服务器返回的所有内容回调给游戏
						sdkCallback.onResult(parseJSON2Map(response));
					}

					@Override
					public void onError(Exception e) {
						sdkCallback.onResult(parseJSON2Map("{\"status\":600,\"message\":\"network failed\"}"));
					}

				});
			}else{
				sdkCallback.onResult(parseJSON2Map("{\"status\":200,\"migrateId\":\""+migrateIdSaved+"\",\"message\":\"ok\"}"));
			}
		
		}
	}
	
	/**
	 * 游戏登出
	 * 
	 */
	public void userLogout() {
		// Clears what StringUtils saved; the in-memory accessToken is left as it was, so later
		// requests still carry it.
		StringUtils.clearAllSavedInfo(context);
	}
	
	/**
	 * 验证密码设定状态
	 * 
	 * @return boolean
	 */
	public Boolean isPasswordSet() {
		
		// Reads the flag written by guestLogin, setMigratePass or migratedevice.
		return StringUtils.getIsPasswordSetted(context);
	}
	
	/**
	 * 设置密码函数
	 * 
	 * @param pass1
	 *            密码1
	 * @param pass2
	 *            密码2 密码1和密码2的值必须一样
	 * @param sdkCallback
	 *            请求回调监听类
	 */
	public void setMigratePass(String pass1, String pass2, final MorningTecJPSDKCallbackListener sdkCallback) {
		
		// The order of checks decides the status: 301 blank, 302 mismatch, 303 bad format, 304 no
		// saved migrateId. Only when all four pass is a request sent. Example: "abc12" twice
		// matches but has 5 characters, giving 303.
		if(pass1.trim().length() == 0 || pass2.trim().length() == 0){
			sdkCallback.onResult(parseJSON2Map("{\"status\":301,\"message\":\"need password\"}"));
		}else if(!pass1.equals(pass2)){
			sdkCallback.onResult(parseJSON2Map("{\"status\":302,\"message\":\"not same\"}"));
		}else{
			// The whole string must be 6 to 12 ASCII letters or digits.
			String regexStr = "^[0-9a-zA-Z]{6,12}$";
			if(!pass1.matches(regexStr)){
				sdkCallback.onResult(parseJSON2Map("{\"status\":303,\"message\":\"password is invalid\"}"));
			}else{
				// Needs a migrateId saved earlier by getMigrateId or migratedevice.
				String savedId = StringUtils.getMigrateId(context);
				if(savedId.length() == 0){
					sdkCallback.onResult(parseJSON2Map("{\"status\":304,\"message\":\"please login\"}"));
				}else{					
					String udId = StringUtils.getDeviceId(context);
					String urlStr = "https://login.example:8443/user/setMigratePass";
					// The form body is built by replace; the regex above already limits the
					// password to letters and digits.
					String params = "udid={0}&migrateId={1}&pass={2}&pass2={3}"
										.replace("{0}", udId).replace("{1}", savedId).replace("{2}", pass1).replace("{3}", pass2);

						HttpUtil.sendPostRequest(urlStr, accessToken, params,new HttpCallbackListener() {

							@Override
							public void onFinish(String response) {
								try {
									JSONObject jsonObject = new JSONObject(response);
									int status = jsonObject.getInt("status");
									if (status == 200) {
										// The local flag turns true only after the server confirms
										// with 200.
										StringUtils.savePasswordSetted(context,true);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								sdkCallback.onResult(parseJSON2Map(response));
							}

							@Override
							public void onError(Exception e) {
								sdkCallback.onResult(parseJSON2Map("{\"status\":600,\"message\":\"network failed\"}"));
							}

						});
				}
				
			}
		}
	}
	
	/**
	 * 移动旧账号到本设备
	 * 
	 * @param migrateId
	 *            移动id
	 * @param password
	 *            密码
	 *            
	 * @param sdkCallback
	 *            请求回调监听类
	 */
	public void migratedevice(String migrateId, String password, final MorningTecJPSDKCallbackListener sdkCallback) {
		
		// The id must be 6 to 20 digits and must not start with 0: "100000" passes, "012345" gets
		// 304.
		String regexIdStr = "^[1-9][0-9]{5,19}$";
		if(!migrateId.matches(regexIdStr)){
			sdkCallback.onResult(parseJSON2Map("{\"status\":304,\"message\":\"id is invalid\"}"));
		}else if(migrateId.trim().length() == 0){
			sdkCallback.onResult(parseJSON2Map("{\"status\":301,\"message\":\"need migrateId\"}"));
		}else{
			
			String regexStr = "^[0-9a-zA-Z]{6,12}$";
			if(!password.matches(regexStr)){
				sdkCallback.onResult(parseJSON2Map("{\"status\":303,\"message\":\"password is invalid\"}"));
			}else{
				String udId = StringUtils.getDeviceId(context);
				String urlStr = "https://login.example:8443/user/migratedevice";
				
				// id is left unquoted, so it is sent as a JSON number; the regex guarantees it
				// holds only digits. os is fixed to "1".
				String params = "{\"migratePass\":\"{0}\",\"id\":{1},\"deviceId\":\"{2}\",\"os\":\"{3}\"}"
						.replace("{0}", password).replace("{1}", migrateId).replace("{2}", udId).replace("{3}", "1");
				HttpUtil.sendPostRequest(urlStr, accessToken, params,new HttpCallbackListener() {

					@Override
					public void onFinish(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							int status = jsonObject.getInt("status");
							// On 200 the account from the reply replaces the local userId and
							// migrateId. The password flag is set, since migration needed the
							// password.
							if (status == 200) {
								
								String userId = jsonObject.getString("userId");
								StringUtils.saveUserId(context,userId);
								
								String migrateId = jsonObject.getString("migrateId");
								StringUtils.saveMigrateId(context,migrateId);
								
								StringUtils.savePasswordSetted(context,true);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						sdkCallback.onResult(parseJSON2Map(response));
					}

					@Override
					public void onError(Exception e) {
						sdkCallback.onResult(parseJSON2Map("{\"status\":600,\"message\":\"network failed\"}"));
					}

				});
			}
			
			
		}
	}
	
	/**
	 * 打开官网首页
	 * 
	 */
	public void openHomePageUrl() {
		
		String urlStr = "https://game.example/";
		openSDKURL(urlStr);
	}
	
	/**
	 * 打开官方Twitter页面
	 * 
	 */
	public void openOfficialTwitterPageUrl() {
		
		String urlStr = "https://twitter.com/example_official";
		
		openSDKURL(urlStr);
	}
		
	//打开URL
	private void openSDKURL(String strURL){
		// Starting an activity from a context that may not be an Activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(strURL));  
		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(browserIntent); 
	}
	
	/**
	 * 发送CS邮件
	 * 
	 * @param userId
	 * 			  玩家id (CS邮件中要包含的项目)
	 * @param serverId
	 * 			  服务器id
	 * @param serverName
	 *            服务器名 (CS邮件中要包含的项目)
	 * @param clientVersion
	 *            游戏客户端版本 (CS邮件中要包含的项目)
	 */
	public void openCSMail(String userId, String serverId, String serverName, String clientVersion) {
		// ACTION_SENDTO with a mailto URI offers only mail apps as targets.
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:support@mail.example"));  
		intent.putExtra(Intent.EXTRA_SUBJECT,"【百姫退魔】お問い合わせ");
		StringBuffer content = new StringBuffer();
		String phoneModel = android.os.Build.MODEL;	
		String phoneOS = android.os.Build.VERSION.RELEASE;
		
	    content.append("<html><body>※お問い合わせの件名、およびお問い合わせ内容などの必要事項をご記入の上、ご送信してください。")
	           .append("<br/>ーーーーーーーーーーーーーーーー<br/>")
	           .append("①問題が発生した日時：<br/>")
	           .append("②お問い合わせ内容：<br/><br/><br/><br/><br/>")
	           .append("<br/>ーーーーーーーーーーーーーーーー<br/>")
	           .append("③スクリーンショットがあればご添付ください<br/><br/><br/><br/><br/>")
	           .append("<br/>ーーーーーーーーーーーーーーーー<br/>")
	           .append("お客様情報（下記の情報は削除しないでください）")
	           .append("<br/>【端末】").append(phoneModel)
	           .append("<br/>【OS】").append(phoneOS)
	           .append("<br/>【現在サーバー】").append(serverName)
	           .append("<br/>【ユーザーID】").append(userId)
	           .append("<br/>【アプリバージョン】").append(clientVersion)
	           .append("<br/>ーーーーーーーーーーーーーーーーー</body></html>");
	    
		// Html.fromHtml turns the markup into plain text, so the br tags become line breaks in the
		// mail body.
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content.toString()).toString());
		// Uses the static activity set in onCreate, so onCreate must have run first.
		activity.startActivity(intent);
		
	}
	
	/**
	 * 游戏IAP购买函数
	 * 
	 * @param itemSku
	 *            SKU
	 *            
	 * @param sdkCallback
	 *            用户购买结果回调函数
	 */
	public void purchaseItem(String itemSku, final UserPurchaseCallbackListener sdkCallback) {
		
		//发送开始购买请求
		sendBillingTrackRequestToServer(itemSku, "", "client-start");
		
		// A client-start track report goes out before the billing flow starts; mTecJPIabUtil
		// exists only after onCreate.
		mTecJPIabUtil.purchase(activity, itemSku, new EvreMexIabUtil.OnPurchaseFinishedListener() {
			
			// 用户购买成功回调
			@Override
			public void onPurchaseSuccess(Purchase info) {
				// 购买成功后的回调结果（需要把结果给到游戏服）
				String iabreceipt = new String(Base64.encode(info.getOriginalJson().getBytes(), Base64.NO_WRAP));
				// receipt is the Base64 of the purchase's original JSON, with no line wraps. The
				// same JSON is saved as pending before the game is told, so it survives until
				// clearPayInfo.
				String resOrder = "{\"status\":200,\"receipt\":\"" + iabreceipt + "\",\"signature\":\"" + info.getSignature() + "\",\"googleOrderId\":\"" + info.getOrderId() + "\",\"purchaseToken\":\"" + info.getToken() + "\",\"productId\":\""+ info.getSku() +"\"}";
				//这里对没有请求成功的buy订单进行保存处理
				StringUtils.saveLeftPayInfo(context,resOrder);
				
						// Reports client-ok with the real SKU and order id, then hands the game
						// the same fields as a map.
						sendBillingTrackRequestToServer(info.getSku(), info.getOrderId(), "client-ok");
						sdkCallback.onUserPurchaseResult(parseJSON2Map(resOrder));
												
				
			}

			// 购买失败回调
			@Override
			public void onPurchaseFail(IabResult result) {
				// Failure and error/cancel both report client-failed with empty ids, but the game
				// sees status 300 here and 301 below.
				sendBillingTrackRequestToServer("", "", "client-failed");
				sdkCallback.onUserPurchaseResult(parseJSON2Map("{\"status\":300,\"message\":\"purchase failed\"}"));
			}
			
			// 购买出错回调
			@Override
			public void onPurchError() {
				sendBillingTrackRequestToServer("", "", "client-failed");
				
				sdkCallback.onUserPurchaseResult(parseJSON2Map("{\"status\":301,\"message\":\"purchase error or cancel\"}"));
			}
			
		});
		
	}
	
	/**
	 * 检查是否有未发送的buy info(没有发送成功的buy info)
	 * 
	 * 
	 * @return string
	 *            本地保存的订单信息
	 */
	public String checkIsPayInfoLeft(){
		// Returns the pending receipt text stored by the purchase paths.
		return StringUtils.checkIsPayInfoLeft(context);
	}
	
	
	/**
	 * 清空IAP订单信息函数
	 * 
	 * 
	 * 清空本地保存的订单信息(需要在成功做好验证的地方调用函数，用来清空由于网络问题没有往服务器发送成功的订单信息),连同client-clear日志一起发送
	 * 
	 */
	public void clearPayInfo(){
		// When a receipt is pending, client-clear is reported with its productId and
		// googleOrderId. If that receipt cannot be parsed, it is reported with empty ids. Storage
		// is cleared in every case.
		String payInfo = checkIsPayInfoLeft();
		if(payInfo.length() > 0){
			try {
				JSONObject jsonObject = new JSONObject(payInfo);
				String productId = jsonObject.getString("productId");
				String googleOrderId = jsonObject.getString("googleOrderId");
				sendBillingTrackRequestToServer(productId, googleOrderId, "client-clear");
			} catch (JSONException e) {
				sendBillingTrackRequestToServer("", "", "client-clear");
			}
		}

		StringUtils.clearPayInfo(context);
	}
	
	/**
	 * 向Fox发送其他游戏行为
	 * 
	 * 并使用AppsFlyer
	 * 
	 * @param foxEventName 事件名字
	 * @param foxEventId 事件ID
	 * @param playerId 玩家id
	 */
	public void foxPlayerEventCalledWithEventNameAndEventId(String foxEventName,  int foxEventId, String playerId) {
		// The same event name goes to Fox, tagged with the player id, and to AppsFlyer with no
		// values.
		FoxEvent event = new FoxEvent(foxEventName, foxEventId);
		event.buid = playerId;
		Fox.trackEvent(event);
		
		AppsFlyerLib.getInstance().trackEvent(context, foxEventName, null);
		
	}
	
	/**
	 * 向Fox发送购买行为
	 * 
	 * 并使用AppsFlyer
	 * 
	 * @param playerId 玩家id
	 * @param sku SKU
	 * @param price 价格
	 * @param quantity 数量
	 * @param foxEventId foxId
	 */
	public void foxPlayerPurchasedItem(String playerId, String sku, String price, String quantity, int foxEventId) {
		FoxEvent purchaseEvent = new FoxEvent("_purchase", foxEventId);
		purchaseEvent.buid = playerId;

		// 購入関連
		purchaseEvent.price = Double.valueOf(price);
		purchaseEvent.currency = "JPY";
		// 購入したアイテムID(SKU)
		purchaseEvent.sku = sku;
		// 購入した数量
		purchaseEvent.quantity = Integer.parseInt(quantity);
		Fox.trackEvent(purchaseEvent);
		
		// AppsFlyer gets only revenue and currency, not the SKU or quantity.
		Map<String, Object> eventValue = new HashMap<String, Object>();   
		eventValue.put("af_revenue", Double.valueOf(price)); 
		eventValue.put("af_currency", "JPY");
		
		AppsFlyerLib.getInstance().trackEvent(context, "af_purchase", eventValue);
	}
	
	// life cycle
	
	/**
	 * 传入Activity，初始化Iab辅助类
	 * 
	 */
	public void onCreate(Activity activity) {
		// activity is static, so the value set here is shared by every instance.
		this.activity = activity;
		
		/*
		 * 初始化Iab辅助类
		 */
		mTecJPIabUtil = new EvreMexIabUtil(context, new MyOnQueryFinishedListener());
		mTecJPIabUtil.setOnStartSetupFinishedListener(new MyOnStartSetupFinishedListener());
		
	}

	/**
	 * This hook and those below it up to onStop do nothing; calling them has no effect.
	 */
	public void onStart() {
	}

	public void onRestart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	/**
	 * Releases the billing helper built in onCreate.
	 */
	public void onDestroy() {
		
		/*
		 * 销毁IAP支付服务
		 */
		mTecJPIabUtil.dispose();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the billing request code is forwarded, and only once onCreate has built the helper.
		if(requestCode == EvreMexIabUtil.REQUEST_CODE && mTecJPIabUtil != null){
			mTecJPIabUtil.handleActivityResult(requestCode, resultCode, data);
		}
		
	}
		
	/**
	 * Every value is read with getString, so numbers and nested objects become text:
	 * {"status":200} gives "200". Malformed input logs the error and returns the empty map, not
	 * null.
	 */
	private static Map<String, String> parseJSON2Map(String jsonStr){   
        Map<String, String> newMap = new HashMap<String, String>();   
        try {   
            JSONObject jsonObject = new JSONObject(jsonStr);   
            Iterator<String> iterator = jsonObject.keys();   
            String key = null;   
            String value = null;   
            while (iterator.hasNext()) {   
                key = iterator.next();   
                value = jsonObject.getString(key);   
                newMap.put(key, value);   
            }   
        } catch (JSONException e) {   
            e.printStackTrace();   
        }   
        return newMap;   
    } 
	
	/**
	 * Reports a billing stage without waiting for the result; this HttpUtil overload is given no
	 * access token. gameId and billingOS are fixed, and billingOS is unquoted, so it is sent as a
	 * number.
	 */
	private void sendBillingTrackRequestToServer(String productId, String orderId, String status){
		String userId = getUserId();
		String urlStr = "https://login.example:8443/billing/track";
		
		String gameId = "3";
		String billingOS = "1";
		
		String params = "{\"gameId\":\"{0}\",\"billingOS\":{1},\"userId\":\"{2}\",\"productId\":\"{3}\",\"orderId\":\"{4}\",\"verifyResult\":\"{5}\"}"
				.replace("{0}", gameId).replace("{1}", billingOS).replace("{2}", userId).replace("{3}", productId).replace("{4}", orderId).replace("{5}", status);
						
		// Both outcomes are ignored, so a failed report is neither retried nor shown to the game.
		HttpUtil.sendPostRequest(urlStr, params,new HttpCallbackListener() {

			@Override
			public void onFinish(String response) {
				//do nothing
			}

			@Override
			public void onError(Exception e) {
				//do nothing
			}

		});
	}
	
	/**
	 * Iab初始化结果监听（不做处理）
	 * 
	 */	
	private class MyOnStartSetupFinishedListener implements EvreMexIabUtil.OnStartSetupFinishedListener{

		@Override
		public void onSetupSuccess() {
			
		}

		@Override
		public void onSetupFail(IabResult result) {
		
		}

		@Override
		public void onSetupError() {

			
		}

	}
	
	/**
	 * Each leftover purchase is rebuilt into the same receipt JSON as in purchaseItem and saved as
	 * pending. How several saved receipts combine is decided by StringUtils.saveLeftPayInfo.
	 */
	private class MyOnQueryFinishedListener implements EvreMexIabUtil.OnQueryFinishedListener{

		@Override
		public void onQuerySuccess(Inventory inv) {
			// Nothing is saved when the inventory has no leftover purchases; query failures and
			// errors are ignored below.
			if(inv.getLeftPurchasesSize() > 0){
				List<Purchase> listP = inv.getAllLeftPurchases();
				for (Purchase purchase : listP) {
					String iabreceipt = new String(Base64.encode(purchase.getOriginalJson().getBytes(), Base64.NO_WRAP));
					String resOrder = "{\"status\":200,\"receipt\":\"" + iabreceipt + "\",\"signature\":\"" + purchase.getSignature() + "\",\"googleOrderId\":\"" + purchase.getOrderId() + "\",\"purchaseToken\":\"" + purchase.getToken() + "\",\"productId\":\""+ purchase.getSku() +"\"}";
					//这里对没有请求成功的buy订单进行保存处理
					StringUtils.saveLeftPayInfo(context,resOrder);
				}
			}
		}

		@Override
		public void onQueryFail(IabResult result) {

		}

		@Override
		public void onQueryError() {

		}

	}

}
