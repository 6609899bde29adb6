// Stand-in for Play Games Services v2 (stubs/, see README): the player's recall session id.
package com.google.android.gms.games;

public final class RecallAccess {
    private final String sessionId;

    public RecallAccess(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
