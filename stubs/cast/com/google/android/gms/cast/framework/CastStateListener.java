// Stand-in for the Google Cast framework's CastStateListener: told the new cast state.
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
