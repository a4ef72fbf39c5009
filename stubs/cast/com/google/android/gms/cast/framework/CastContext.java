// Stand-in for the Google Cast framework's CastContext (com.google.android.gms.cast.framework):
// the one shared context that owns the SessionManager and the cast-state listeners. No Cast
// device exists here, so no session starts by itself and key events are never consumed.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.KeyEvent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class CastContext {
    private static CastContext sharedInstance;

    private final SessionManager sessionManager = new SessionManager();
    private final List<CastStateListener> castStateListeners = new CopyOnWriteArrayList<>();

    private CastContext() {
    }

    /** Builds the shared context on the executor; the Task completes with it. */
    public static Task<CastContext> getSharedInstance(Context context, Executor executor) {
        return Tasks.call(executor, CastContext::shared);
    }

    /** The shared context, or null while none has been built. */
    public static CastContext getSharedInstance() {
        return sharedInstance;
    }

    private static synchronized CastContext shared() {
        if (sharedInstance == null) {
            sharedInstance = new CastContext();
        }
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void addCastStateListener(CastStateListener listener) {
        if (listener != null) castStateListeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        castStateListeners.remove(listener);
    }

    /** Volume keys go to a connected device; with none connected nothing is consumed. */
    public boolean onDispatchVolumeKeyEventBeforeJellyBean(KeyEvent event) {
        CastSession session = sessionManager.getCurrentCastSession();
        return session != null && session.isConnected()
                && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
                || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN);
    }
}
