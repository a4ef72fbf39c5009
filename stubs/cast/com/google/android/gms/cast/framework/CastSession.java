// Stand-in for the Google Cast framework's CastSession: a session with a receiver device, whose
// RemoteMediaClient keeps what it was asked to play.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {
    boolean connected;
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

    CastSession() {
    }

    public boolean isConnected() {
        return connected;
    }

    /** The media client of a connected session; null otherwise. */
    public RemoteMediaClient getRemoteMediaClient() {
        return connected ? remoteMediaClient : null;
    }
}
