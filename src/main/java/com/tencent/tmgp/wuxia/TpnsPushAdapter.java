/*
 * Bridges a Unity game to the XGPushManager push SDK. Unity calls the static adapter methods, each
 * forwards to the SDK using the shared context, and each outcome is reported back through
 * SendUnityMessage. SetContext must run before any adapter, because every SDK call takes mContext.
 * Register, bind and delete account report from their SDK callbacks, while the tag, unregister and
 * clear calls report success at once without waiting on the SDK. Each report is a JSON envelope,
 * prefixed with its operation id, Base64-encoded and sent to one Unity GameObject.
 */
package com.tencent.tmgp.wuxia;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGLocalMessage;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TpnsPushAdapter {

	public static final String TAG = "TpnsPushAdapter";

	/**
	 * Operation ids 511 to 521. Each message to Unity carries one as methodNameID and again as the
	 * prefix before "@&@", so Unity can tell which call a reply answers.
	 */
	private final static int MSDK_PUSH_REGISTER_PUSH = 511;
	private final static int MSDK_PUSH_UNREGISTER_PUSH = 512;
	private final static int MSDK_PUSH_SET_TAG = 513;
	private final static int MSDK_PUSH_DELETE_TAG = 514;
	private final static int MSDK_PUSH_ADD_LOCAL_NOTIFICATION = 515;
	private final static int MSDK_PUSH_CLEAR_LOCAL_NOTIFICATION = 516;
	private final static int MSDK_PUSH_NOTIFICAITON_CALLBACK = 517;
	private final static int MSDK_PUSH_NOTIFICATION_SHOW = 518;
	private final static int MSDK_PUSH_NOTIFICATION_CLICK = 519;
	private final static int MSDK_PUSH_SET_ACCOUNT = 520;
	private final static int MSDK_PUSH_DELETE_ACCOUNT = 521;

	/**
	 * Unity delivers every report to the method OnMSDKMessage on the GameObject with this name, so
	 * both names must match an object in the running scene.
	 */
	private final static String UNITY_GAMEOBJECT = "MSDKMessageCenter";
	private final static String UNITY_FUNCTION_NAME = "OnMSDKMessage";

	/**
	 * Shared by all the static methods and kept until replaced. mContext is read by every SDK
	 * call, so it must be set before any adapter runs.
	 */
	private static Activity mActivity;
	private static Context mContext;

	public static void SetContext(Context context) {
		mContext = context;
	}

	public static void SetActivity(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Registers the device, and binds the given account only after registration succeeds. The bind
	 * reports separately from its own callback as MSDK_PUSH_SET_ACCOUNT. The register result goes
	 * out as MSDK_PUSH_REGISTER_PUSH, with the SDK flag or error code as retCode.
	 */
	public static void RegisterPushAdapter(final String account) {

		// 打开调试开关
		XGPushConfig.enableDebug(mContext, true);
		XGPushManager.registerPush(mContext, new XGIOperateCallback() {
			@Override
			public void onSuccess(final Object data, final int flag) {

				// The bind starts only inside the success callback, so a failed registration never
				// attempts it.
				XGPushManager.bindAccount(mContext, account,
						new XGIOperateCallback() {
							@Override
							public void onSuccess(Object data, int i) {
								try {
									JSONObject jsonObject = new JSONObject();
									// The SDK's data object reaches Unity as its string form under
									// "token". If data is null, toString throws, the catch logs
									// it, and Unity gets no message for this step.
									jsonObject.put("token", data.toString() );

									Log.w(TAG, "bind account success.token:" + data);
									SendUnityMessage(MSDK_PUSH_SET_ACCOUNT, i, "", jsonObject.toString());
								} catch (Exception e) {
									Log.w(TAG,
											"bind account send unity message failed:"
													+ e.getMessage());
								}
							}

							@Override
							public void onFail(Object data, int i, String s) {
								try {
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("token", data.toString() );

									Log.w(TAG, "bind account fail. token:" + data
											+ ", errCode:" + i + ",msg:" + s);
									SendUnityMessage(MSDK_PUSH_SET_ACCOUNT, i, s, jsonObject.toString());
								} catch (Exception e) {
									Log.w(TAG,
											"bind account send unity message failed:"
													+ e.getMessage());
								}
							}
						});

				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("token", data.toString() );

					Log.w(TAG, "register push success:" + data);

					SendUnityMessage(MSDK_PUSH_REGISTER_PUSH, flag, "", jsonObject.toString());
				} catch (Exception e) {
					Log.w(TAG,
							"register send unity message failed:"
									+ e.getMessage());
				}
			}

			@Override
			public void onFail(Object data, int errCode, String msg) {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("token", data.toString() );

					Log.w(TAG, "+++ register push fail. token:" + data
							+ ", errCode:" + errCode + ",msg:" + msg);
					// On failure, the SDK's own error code and message become retCode and retMsg
					// rather than a fixed value.
					SendUnityMessage(MSDK_PUSH_REGISTER_PUSH, errCode, msg, jsonObject.toString());
				} catch (Exception e) {
					Log.w(TAG,
							"register send unity message failed:"
									+ e.getMessage());
				}
			}
		});
	}

	/**
	 * Reports retCode 0 as soon as the SDK is asked to unregister, so the value does not show
	 * whether unregistering succeeded.
	 */
	public static void UnregisterPushAdapter() {
		XGPushManager.unregisterPush(mContext);
		SendUnityMessage(MSDK_PUSH_UNREGISTER_PUSH, 0, "", "");
	}

	/**
	 * Binds an account outside the register flow. Replies use the same MSDK_PUSH_SET_ACCOUNT id
	 * and token payload as the bind in RegisterPushAdapter, so Unity can handle both alike.
	 */
	public static void SetAccountAdapter(final String account) {

		XGPushManager.bindAccount(mContext, account, new XGIOperateCallback() {
			@Override
			public void onSuccess(Object data, int i) {

				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("token", data.toString() );
					
					Log.w(TAG, "bind account success.token:" + data);
					SendUnityMessage(MSDK_PUSH_SET_ACCOUNT, i, "", jsonObject.toString());
				} catch (Exception e) {
					Log.w(TAG,
							"bind account send unity message failed:"
									+ e.getMessage());
				}
			}

			@Override
			public void onFail(Object data, int i, String s) {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("token", data.toString() );
					
					Log.w(TAG, "bind account fail. token:" + data
							+ ", errCode:" + i + ",msg:" + s);

					SendUnityMessage(MSDK_PUSH_SET_ACCOUNT, i, s, jsonObject.toString());
				} catch (Exception e) {
					Log.w(TAG,
							"bind account send unity message failed:"
									+ e.getMessage());
				}
			}
		});
	}

	/**
	 * Unbinds the account. Success and failure both report under MSDK_PUSH_DELETE_ACCOUNT and are
	 * told apart by retCode and retMsg.
	 */
	public static void DeleteAccountAdapter(final String account) {

		XGPushManager.delAccount(mContext, account,
				new XGIOperateCallback() {
					@Override
					public void onSuccess(Object data, int i) {
						try {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("token", data.toString() );
							
							Log.w(TAG, "del account success.token:" + data);
							SendUnityMessage(MSDK_PUSH_DELETE_ACCOUNT, i, "", jsonObject.toString());
						} catch (Exception e) {
							Log.w(TAG,
									"del account send unity message failed:"
											+ e.getMessage());
						}
					}

					@Override
					public void onFail(Object data, int i, String s) {
						try {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("token", data.toString() );
							
							Log.w(TAG, "del account fail. token:" + data
									+ ", errCode:" + i + ",msg:" + s);

							SendUnityMessage(MSDK_PUSH_DELETE_ACCOUNT, i, s, jsonObject.toString());
						} catch (Exception e) {
							Log.w(TAG,
									"del account send unity message failed:"
											+ e.getMessage());
						}
					}
				});
	}

	/**
	 * No callback is registered for tag changes, so the 0 sent to Unity only means the request was
	 * issued.
	 */
	public static void SetTagAdapter(String tag) {
		XGPushManager.setTag(mContext, tag);
		SendUnityMessage(MSDK_PUSH_SET_TAG, 0, "", "");
	}

	/**
	 * As with SetTagAdapter, the 0 only confirms that the delete request was issued.
	 */
	public static void DeleteTagAdapter(String tag) {
		XGPushManager.deleteTag(mContext, tag);
		SendUnityMessage(MSDK_PUSH_DELETE_TAG, 0, "", "");
	}

	/**
	 * Expects a JSON object string holding every key read below. A missing key or a wrong type
	 * throws JSONException, which skips scheduling and reports retCode -1 with the parser message.
	 */
	public static void AddLocalNotificationAdapter(String data) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(data);

			XGLocalMessage localMsg = new XGLocalMessage();
			localMsg.setType(jsonObject.getInt("type"));
			localMsg.setTitle(jsonObject.getString("title"));
			localMsg.setContent(jsonObject.getString("content"));
			localMsg.setDate(jsonObject.getString("date"));
			localMsg.setHour(jsonObject.getString("hour"));
			localMsg.setMin(jsonObject.getString("min"));
			localMsg.setBuilderId(jsonObject.getLong("builderID"));
			localMsg.setAction_type(jsonObject.getInt("actionType"));
			localMsg.setActivity(jsonObject.getString("activity"));
			localMsg.setUrl(jsonObject.getString("packageDownloadUrl"));
			localMsg.setIntent(jsonObject.getString("intent"));
			localMsg.setStyle_id(jsonObject.getInt("styleID"));
			localMsg.setRing_raw(jsonObject.getString("ringRaw"));

			// 解析自定义通知参数
			if (!jsonObject.getString("customContent").isEmpty()) {
				HashMap<String, Object> customContent = new HashMap<String, Object>();
				JSONObject contentJson = new JSONObject(jsonObject
						.getString("customContent"));
				Iterator<String> it = contentJson.keys();
				while (it.hasNext()) {
					String key = it.next();

					// Every value is kept as JSON gives it: strings, numbers, booleans, arrays and
					// nested objects.
					customContent.put(key, contentJson.get(key));
				}
				localMsg.setCustomContent(customContent);
			}

			// The success report is sent only after the notification has been handed to the SDK,
			// and it carries no payload.
			XGPushManager.addLocalNotification(mContext, localMsg);

			SendUnityMessage(MSDK_PUSH_ADD_LOCAL_NOTIFICATION, 0, "", "");
		} catch (JSONException e) {
			Log.w(TAG, "add local notification fail. msg:" + e.getMessage());

			SendUnityMessage(MSDK_PUSH_ADD_LOCAL_NOTIFICATION, -1, e.getMessage(), "");
			return;
		}
	}

	public static void ClearLocalNotificationsAdapter() {
		XGPushManager.clearLocalNotifications(mContext);
		// Both SDK clear calls run before the single success report with retCode 0.
		XGPushManager.cancelAllNotifaction(mContext);
		SendUnityMessage(MSDK_PUSH_CLEAR_LOCAL_NOTIFICATION, 0, "", "");
	}

	/**
	 * Builds the envelope Unity parses: the caller's code and message, a fixed thirdCode of 0, an
	 * empty thirdMsg, and extraJson nested as a string rather than an object. Any failure is only
	 * logged, so callers never see an exception from here.
	 */
	private static void SendUnityMessage(int methodNameId, int retCode,
			String retMsg, String extraJson) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("methodNameID", methodNameId);
			jsonObject.put("retCode", retCode);
			jsonObject.put("retMsg", retMsg);
			jsonObject.put("thirdCode", 0);
			jsonObject.put("thirdMsg", "");
			jsonObject.put("extraJson", extraJson);

			// For example, id 513 yields the text '513@&@{"methodNameID":513,...}', whose bytes
			// are then Base64-encoded. Base64.DEFAULT wraps long output with line breaks, so the
			// Unity side must decode with that in mind.
			String sendMsg = Base64.encodeToString(
					(methodNameId + "@&@" + jsonObject.toString()).getBytes(),
					Base64.DEFAULT);
			UnityPlayer.UnitySendMessage(UNITY_GAMEOBJECT, UNITY_FUNCTION_NAME,
					sendMsg);

		} catch (Exception e) {
			Log.w(TAG, "send unity message fail. error:" + e.getMessage());
		}

	}

}
