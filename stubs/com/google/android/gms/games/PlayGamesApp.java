// Stand-in for Play Games Services v2 (stubs/, see README): the state of the Play Games app on this
// device, which the host sets (a test, as the player and the device would). Each app process (each
// test's application) starts with no player signed in and none to sign in.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesApp {
    /** The player signed in to Play Games, or null when no one is. */
    public volatile String signedInPlayer;
    /** The player who signs in at the sign-in prompt, or null when the player backs out of it. */
    public volatile String promptPlayer;

    private static Context owner;
    private static PlayGamesApp state;

    /** The state on the device the context runs on. */
    public static synchronized PlayGamesApp of(Context context) {
        Context app = context.getApplicationContext();
        if (app != owner) {
            owner = app;
            state = new PlayGamesApp();
        }
        return state;
    }
}
