// Stand-in for the Google Cast framework's RemoteMediaClient: the player on the receiver device.
// It keeps the last media it was asked to load.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;

public class RemoteMediaClient {
    private MediaInfo mediaInfo;

    public RemoteMediaClient() {
    }

    public void load(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    /** The media last loaded, or null. */
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }
}
