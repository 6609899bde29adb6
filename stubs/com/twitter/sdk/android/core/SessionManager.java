// Stand-in for Twitter Kit (stubs/, see README): keeps the active session in memory.
package com.twitter.sdk.android.core;

import java.util.concurrent.atomic.AtomicReference;

public class SessionManager<T> {
    private final AtomicReference<T> active = new AtomicReference<>();

    public T getActiveSession() {
        return active.get();
    }

    public void setActiveSession(T session) {
        active.set(session);
    }

    public void clearActiveSession() {
        active.set(null);
    }
}
