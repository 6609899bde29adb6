// Stand-in for Play Games Services v2 (stubs/, see README): sign-in and server-side access, answered
// from the Play Games app's state (PlayGamesApp) and the device's network. A one-time server code is
// kept, as Google's servers keep it, until the SDK server stand-in redeems it.
package com.google.android.gms.games;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GamesSignInClient {
    private static final Map<String, String> codes = new ConcurrentHashMap<>(); // code -> player
    private final Activity activity;
    private final PlayGamesApp app;

    GamesSignInClient(Activity activity) {
        this.activity = activity;
        this.app = PlayGamesApp.of(activity);
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(app.signedInPlayer != null));
    }

    /** The sign-in prompt: the player who signs in there becomes the signed-in player. */
    public Task<AuthenticationResult> signIn() {
        String player = app.promptPlayer;
        if (player == null) return Tasks.forException(new IllegalStateException("sign-in cancelled"));
        app.signedInPlayer = player;
        return Tasks.forResult(new AuthenticationResult(true));
    }

    /** A one-time code for the game's server (web client id); needs a signed-in player and a network. */
    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        String player = app.signedInPlayer;
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        if (player == null) return Tasks.forException(new IllegalStateException("not signed in"));
        if (network == null || !network.isConnected()) return Tasks.forException(new IllegalStateException("network unavailable"));
        String code = "4/" + UUID.randomUUID().toString().replace("-", "");
        codes.put(code, player);
        return Tasks.forResult(code);
    }

    /** Google's side of a code, which the SDK server stand-in calls: its player, once; null for an unknown or used code. */
    public static String redeemServerAuthCode(String code) {
        return code == null ? null : codes.remove(code);
    }
}
