// Stand-in for the push service (stubs/, see README): registration gives a device token kept in
// preferences; the bound accounts and tags are kept there too; local notifications are kept in
// memory until cleared. Callbacks come later on the main thread, as the service answers. Nothing
// reaches a push server.
package com.tencent.android.tpush;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Registration makes up its token on the device, a random UUID with the dashes removed, and
 * addLocalNotification only adds the message to a list that clearLocalNotifications empties, so
 * nothing is ever shown, whereas the push service displays a local notification at the date and
 * time set on it.
 */
public class XGPushManager {
    private static final String PREFS = "xg_push";
    private static final List<XGLocalMessage> localMessages = new ArrayList<>();

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void later(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static String token(Context context) {
        return prefs(context).getString("token", null);
    }

    public static void registerPush(Context context, XGIOperateCallback callback) {
        String token = token(context);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString("token", token).apply();
        }
        String registered = token;
        later(() -> callback.onSuccess(registered, 0));
    }

    public static void unregisterPush(Context context) {
        prefs(context).edit().remove("token").apply();
    }

    private static void editSet(Context context, String key, String value, boolean add) {
        Set<String> values = new HashSet<>(prefs(context).getStringSet(key, new HashSet<>()));
        if (add) values.add(value); else values.remove(value);
        prefs(context).edit().putStringSet(key, values).apply();
    }

    private static Set<String> getAccounts(Context context) {
        return prefs(context).getStringSet("accounts", new HashSet<>());
    }

    public static void bindAccount(Context context, String account, XGIOperateCallback callback) {
        String token = token(context);
        if (token == null) {
            later(() -> callback.onFail("", -1, "not registered"));
            return;
        }
        editSet(context, "accounts", account, true);
        later(() -> callback.onSuccess(token, 0));
    }

    public static void delAccount(Context context, String account, XGIOperateCallback callback) {
        String token = token(context);
        if (token == null || !getAccounts(context).contains(account)) {
            later(() -> callback.onFail(token == null ? "" : token, -1, "account not bound"));
            return;
        }
        editSet(context, "accounts", account, false);
        later(() -> callback.onSuccess(token, 0));
    }

    public static void setTag(Context context, String tag) {
        editSet(context, "tags", tag, true);
    }

    public static void deleteTag(Context context, String tag) {
        editSet(context, "tags", tag, false);
    }

    public static void addLocalNotification(Context context, XGLocalMessage message) {
        localMessages.add(message);
    }

    public static void clearLocalNotifications(Context context) {
        localMessages.clear();
    }

    public static void cancelAllNotifaction(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
