package com.lanlatia.tv;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.lanlatia.tv.base.utils.AesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Stash key holding the font family name chosen in settings (e.g. "serif", "monospace").
     * Unset or empty means the views keep their own font.
     */
    public static final String SELECTED_FONT = "selected_font";

    /**
     * Body of every API call but registration: {"data": AES(json)} where json names the endpoint
     * and carries the token the device got at registration.
     */
    public static JSONObject getJsonBodyForApi(String endpoint) {
        JSONObject body = new JSONObject();
        try {
            JSONObject plain = new JSONObject();
            plain.put("endpoint", endpoint);
            plain.put("token", Stash.getString(Constants.SAVEDTOKEN, ""));
            body.put("data", AesUtils.encrypt(plain.toString(), Constants.AES_API_JSON_BODY_KEY));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return body;
    }

    public static boolean isNetworkConnected(Context context) {
        // getActiveNetworkInfo works from API 21 (the app's minSdk) up.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isRunningOnTV(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /** Applies the font stored under {@link #SELECTED_FONT}, if any. */
    public static void applySelectedFont(Context context, TextView textView) {
        String font = Stash.getString(SELECTED_FONT, "");
        if (font != null && !font.isEmpty()) {
            textView.setTypeface(Typeface.create(font, Typeface.NORMAL));
        }
    }
}
