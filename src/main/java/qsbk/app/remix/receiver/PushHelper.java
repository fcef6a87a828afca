/*
 * Handles push messages end to end: PushReceiver passes raw JSON here, processPush routes it by
 * type to a notification, a foreground dialog or an unread-count update, and processPushClicked
 * picks the screen to open on a tap. The toBindPush methods post the stored token to the server,
 * and onBindSuccess records which token was bound under pushBind or pushUserBind so
 * toBindPushIfNot can skip binds already done. The pushToken and pushName preferences, which
 * PushReceiver writes, must be set before a bind sends anything.
 */
package qsbk.app.remix.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.b.HttpClient;
import qsbk.app.core.b.PushApi;
import qsbk.app.core.b.RequestCallback;
import qsbk.app.core.b.a.Response;
import qsbk.app.core.d.Logger;
import qsbk.app.core.d.PreferenceManager;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.a.NotificationHelper;
import qsbk.app.remix.a.UserManager;
import qsbk.app.remix.ui.DialogToFeedActivity;
import qsbk.app.remix.ui.DialogToLoginActivity;
import qsbk.app.remix.ui.MainActivity;

public class PushHelper {
	public static final String PUSH = "push";

	/**
	 * Daily recommendations become a system notification when the app is in the background or
	 * recording or living. In the foreground nothing is shown unless extra has popup set to true,
	 * which opens a dialog activity with the title, the message and redirect_id parsed as a long.
	 * An empty message skips both.
	 */
	private static void dealDailyRecommendType(Context context,
			String message, String type, JSONObject extra,
			boolean inBackground) {
		if (TextUtils.isEmpty(message)) {
			return;
		}

		String title = getNotificationTitle(context, extra);

		if (inBackground || AppUtils.isVideoRecordingOrLiving(context)) {
			NotificationHelper.instance().showNotification(context, type,
					title, message, System.currentTimeMillis(), extra);
		} else {
			// 活动页面弹框提示
			boolean popNotification = false;
			if (extra != null) {
				popNotification = extra.optBoolean("popup");
			}
			Logger.d(PUSH, "popup: " + popNotification);

			if (popNotification) {
				long id = Long.parseLong(extra.optString("redirect_id"));
				// bring push dialog to front
				Intent intent = new Intent(context, DialogToFeedActivity.class);
				intent.putExtra("message", message);
				intent.putExtra("title", title);
				intent.putExtra("id", id);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}
	}

	/**
	 * Followed-live pushes always produce a notification, whether or not the app is in the
	 * foreground.
	 */
	private static void dealLiveType(Context context,
			String message, String type, JSONObject extra,
			boolean inBackground) {
		final String title = getNotificationTitle(context, extra);
		NotificationHelper.instance().showNotification(context, type,
				title, message, System.currentTimeMillis(), extra);
	}

	/**
	 * Uses extra's title unless it is missing, empty or the text "null" in any case, falling back
	 * to the app's default notice string.
	 */
	private static String getNotificationTitle(Context context,
			JSONObject extra) {
		String title = null;
		if (extra != null) {
			title = extra.optString("title");
		}
		if (TextUtils.isEmpty(title) || "null".equalsIgnoreCase(title)) {
			title = context.getResources().getString(
					R.string.msg_notify_Remix_notice);
		}
		return title;
	}

	/**
	 * Records the token the server accepted: under pushUserBind only when the user is logged in
	 * and the bind was a user bind, otherwise under pushBind. toUnbindPush passes an empty token
	 * here to clear pushBind.
	 */
	public static void onBindSuccess(String token, boolean isUserBind) {
		// 成功绑定token，这里只记录已成功绑定了哪个Token
		if (UserManager.getInstance().isLogin() && isUserBind) {
			PreferenceManager.instance().putString(
					"pushUserBind", token);
		} else {
			PreferenceManager.instance().putString("pushBind",
					token);
		}
	}

	public static void processPush(final Context context, String message,
			String extra) {
		try {
			// The payload's extra field is itself a JSON string, parsed a second time; any parse
			// failure ends processing in the catch below, which only logs.
			JSONObject jsonObject = new JSONObject(message);
			final int unreadCount = jsonObject.optInt("unread_count", 0);
			String message_content = jsonObject.optString("message");
			final String type = jsonObject.optString("type");
			String extraJson = jsonObject.optString("extra");
			JSONObject extraObject = null;
			if (!TextUtils.isEmpty(extraJson))
				extraObject = new JSONObject(extraJson);
			final boolean inBackground = AppUtils.isBackground(context);
			if ("daily_recommend".equals(type)) {
				dealDailyRecommendType(context, message_content, type, extraObject, inBackground);
			} else if ("follow_live".equals(type)) {
				dealLiveType(context, message_content, type, extraObject, inBackground);
			} else {
				// 更新未读数
				PreferenceManager.instance().putInt(
						"message_unread",
						unreadCount);
				// For every type other than the two above, the count is stored and then broadcast
				// under action_message_unread; a missing unread_count stores and sends 0.
				Intent broadIntent = new Intent(
						"action_message_unread");
				broadIntent.putExtra("unread", unreadCount);
				context.sendBroadcast(broadIntent);

				// 如果消息内容为空，创建消息内容
				if (TextUtils.isEmpty(message_content)) {
					// With unread_count 3 this builds text as prefix resource + 3 + suffix
					// resource; with a count of 0 the content stays empty and no notification
					// follows.
					if (unreadCount > 0) {
						message_content = context.getResources().getString(
								R.string.msg_notify_you_receive)
								+ unreadCount
								+ context.getResources().getString(
										R.string.msg_notify_message_count);
					}
				}

				// 只有在后台的时候才弹出通知
				final boolean isLogin = AppUtils.isLogin();
				// A notification needs non-empty text, the app in the background and a logged-in
				// user; the unread broadcast above was sent either way.
				if (!TextUtils.isEmpty(message_content) && inBackground
						&& isLogin) {
					NotificationHelper.instance().showNotification(
							context,
							type,
							context.getResources().getString(
									R.string.msg_notify_Remix_notice),
							message_content, System.currentTimeMillis(),
							extraObject);
				}

				// isLogin was read before doLogout, so the foreground login dialog appears only
				// for a user who was logged in when the push arrived.
				if ("system_logout".equals(type)) {
					// 退出登录
					AppUtils.doLogout();
					// 在前台时弹出登录对话框
					if (!inBackground && isLogin) {
						// bring push dialog to front
						Intent intent = new Intent(context, DialogToLoginActivity.class);
						intent.putExtra("message", message_content);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}
			}

		} catch (Exception e) {
			Logger.e(PUSH, "process push failed", e);
		}
	}

	/**
	 * Builds one intent from type, redirect_type and redirect_id. If parsing fails, type and
	 * redirectType stay null, so an unread count of 0 is stored and broadcast and the hot tab
	 * opens.
	 */
	public static void processPushClicked(Context context, String message) {
		int unreadCount = 0;
		String type = null;
		String extra = null;
		String redirectType = null;
		String redirectId = null;
		try {
			JSONObject jsonObject = new JSONObject(message);
			unreadCount = jsonObject.optInt("unread_count", 0);
			type = jsonObject.optString("type");
			extra = jsonObject.optString("extra");
			if (!TextUtils.isEmpty(extra)) {
				JSONObject extraJson = new JSONObject(extra);
				redirectType = extraJson.optString("redirect_type");
				redirectId = extraJson.optString("redirect_id");
			}
		} catch (Exception e) {
			Logger.e(PUSH, "process push clicked failed", e);
		}
		Intent intent = null;
		// daily_recommend opens the video directly and, unlike the other types, leaves the unread
		// count untouched.
		if ("daily_recommend".equals(type)) {
			Logger.d(PUSH, "type is daily_recommend, user click to FeedActivity");
			intent = NotificationHelper.getVideoIntent(context, redirectId);
		} else {
			// 更新未读数
			PreferenceManager.instance().putInt("message_unread",
					unreadCount);
			Intent broadIntent = new Intent("action_message_unread");
			broadIntent.putExtra("unread", unreadCount);
			context.sendBroadcast(broadIntent);

			// A follow_live push opens the live pull screen only for redirect_type live; any other
			// redirect_type leaves intent null and falls to the hot-tab default below.
			if ("follow_live".equals(type)) {
				// 关注主播上播/分：主播id，live/video
				if ("live".equals(redirectType)) {
					intent = new Intent(context, AppUtils.getLivePullClass());
					intent.putExtra("liveUserId", redirectId);
					intent.putExtra("fromPush", true);
					intent.putExtra("liveUserSource", 2);
				}
			} else if ("video".equals(redirectType)) {
				// 视频分享/更新：代表视频的id
				intent = NotificationHelper.getVideoIntent(context, redirectId);
			} else if (TextUtils.isEmpty(redirectType)) {
				intent = new Intent(context, MainActivity.class);
				intent.putExtra("tab", "hot");
			} else if ("msgcenter"
					.equalsIgnoreCase(redirectType)) {
				if (UserManager.getInstance().isLogin()) {
					Logger.d(PUSH, "redirectType is msgcenter, user has login and click to message tab");
					intent = new Intent(context, MainActivity.class);
					intent.putExtra("tab", "message");
				} else {
					Logger.d(PUSH, "redirectType is msgcenter, user has not login and click to message tab");
					intent = new Intent(context, MainActivity.class);
					intent.putExtra("tab", "hot");
				}
			} else {
				// 普通推送，直接进APP，到热门tab
			}
		}
		// Default for unknown redirect types and for follow_live without live: the main screen on
		// the hot tab.
		if (intent == null) {
			intent = new Intent(context, MainActivity.class);
			intent.putExtra("tab", "hot");
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void toBindPush() {
		String token = PreferenceManager.instance().getString("pushToken", "");
		toBindPush(token);
	}

	public static void toBindPush(String pushToken) {
		toBindPush(pushToken, false);
	}

	/**
	 * Posts the token to the plain bind endpoint, or to the user-bind endpoint when the user is
	 * logged in and a user bind is asked for; an empty token is logged and nothing is sent.
	 */
	public static void toBindPush(final String pushToken, final boolean isPushUserBind) {
		if (TextUtils.isEmpty(pushToken)) {
			Logger.e(PUSH, "push token is null");
			return;
		}
		String actionUrl = PushApi.BIND_PUSH_TOEKN;
		if (UserManager.getInstance().isLogin() && isPushUserBind) {
			actionUrl = PushApi.BIND_PUSH_USER_BIND;
		}

		HttpClient.getInstance().post(actionUrl, new RequestCallback() {
			@Override
			public Map<String, String> getParams() {
				String type = PreferenceManager.instance().getString(
						"pushName", "");
				Map<String, String> params = new HashMap<String, String>();
				params.put("push_name", type);
				params.put("push_token", pushToken);
				return params;
			}
			
			@Override
			public void onFailed(int statusCode, String error) {
				// Statuses -805 and -804 are handled like success and record the token as bound,
				// so toBindPushIfNot will not retry it.
				if (statusCode == -805 || statusCode == -804) {
					onBindSuccess(pushToken, isPushUserBind);
				}
			}
			
			@Override
			public void onSuccess(Response t) {
				super.onSuccess(t);
				onBindSuccess(pushToken, isPushUserBind);
			}

			@Override
			public void onFinished() {
				super.onFinished();
			}
		}, "bind_push", true);
	}

	/**
	 * Clears the logout notification before binding the stored token; a user bind happens only if
	 * the user is also logged in.
	 */
	public static void toBindPush(boolean isUserBind) {
		NotificationHelper.instance().cancelLogoutNotification();

		String pushToken = PreferenceManager.instance().getString(
				"pushToken", "");
		toBindPush(pushToken, isUserBind);
	}

	public static void toBindPushIfNot() {
		String pushToken = PreferenceManager.instance().getString("pushToken",
				"");
		if (TextUtils.isEmpty(pushToken)) {
			Logger.e(PUSH, "push token is null");
			return;
		}
		String pushTokenBind = PreferenceManager.instance().getString(
				"pushBind", "");
		String pushTokenUserBind = PreferenceManager.instance().getString(
				"pushUserBind", "");

		boolean isLogin = UserManager.getInstance().isLogin();

		Logger.d(PUSH, "to bind push if not, isLogin:" + isLogin
				+ ", pushToken:" + pushToken + ", pushBindToken: "
				+ pushTokenBind + ", pushBindUserToken:" + pushTokenUserBind);

		// Example: pushToken abc, pushBind abc, logged in, pushUserBind empty gives pushBind false
		// and pushUserBind true, so toBindPush(abc, true) uses the user-bind endpoint. When logged
		// out, only a pushBind mismatch triggers a bind.
		boolean pushBind = (TextUtils.isEmpty(pushTokenBind) || !pushToken
				.equals(pushTokenBind));
		boolean pushUserBind = false;
		if (isLogin
				&& (TextUtils.isEmpty(pushTokenUserBind) || !pushToken
						.equals(pushTokenUserBind))) {
			pushUserBind = true;
		}

		if (pushBind || pushUserBind) {
			// 未成功绑定，需要再次绑定
			toBindPush(pushToken, pushUserBind);
		}
	}

	/**
	 * On success, onBindSuccess("", false) writes an empty pushBind, so toBindPushIfNot will bind
	 * again later; pushUserBind is left unchanged.
	 */
	public static void toUnbindPush() {
		String pushToken = PreferenceManager.instance().getString("pushToken",
				"");
		if (TextUtils.isEmpty(pushToken)) {
			Logger.e(PUSH, "push token is null");
			return;
		}
		String actionUrl = PushApi.UNBIND_PUSH_TOEKN;
		HttpClient.getInstance().post(actionUrl, new RequestCallback() {
			@Override
			public Map<String, String> getParams() {
				String type = PreferenceManager.instance().getString(
						"pushName", "");
				Map<String, String> params = new HashMap<String, String>();
				params.put("push_name", type);
				params.put("push_token", pushToken);
				return params;
			}
			
			@Override
			public void onSuccess(Response t) {
				super.onSuccess(t);
				onBindSuccess("", false);
			}

		}, "bind_push", true);
	}
}
