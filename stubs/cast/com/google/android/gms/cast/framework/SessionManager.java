// Stand-in for the Google Cast framework's SessionManager: keeps the session listeners and the
// current CastSession. No device is ever found here, so there is no session until one is started
// through startSession (what picking a device in the route dialog does).
package com.google.android.gms.cast.framework;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    private final List<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
    private CastSession currentSession;
    private int sessionCount;

    SessionManager() {
    }

    @SuppressWarnings("unchecked")
    public <T extends CastSession> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        if (listener != null) listeners.add((SessionManagerListener<CastSession>) listener);
    }

    public <T extends CastSession> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /** Connects a new session, as when a device is picked, and tells the listeners. */
    public void startSession(Intent startSessionIntent) {
        CastSession session = new CastSession();
        for (SessionManagerListener<CastSession> l : listeners) l.onSessionStarting(session);
        session.connected = true;
        currentSession = session;
        String sessionId = "session-" + (++sessionCount);
        for (SessionManagerListener<CastSession> l : listeners) l.onSessionStarted(session, sessionId);
    }

    /** Ends the current session, if any, and tells the listeners. */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null) return;
        for (SessionManagerListener<CastSession> l : listeners) l.onSessionEnding(session);
        session.connected = false;
        currentSession = null;
        for (SessionManagerListener<CastSession> l : listeners) l.onSessionEnded(session, 0);
    }
}
