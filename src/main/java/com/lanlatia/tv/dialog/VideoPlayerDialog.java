/*
 * The calls run in a fixed order: showStream resolves the token, and play stores url and headers
 * and then either casts or calls show. Only show runs onCreate, which builds the player list whose
 * choice reaches handOff, so url and headers are set before the list exists. A token already in
 * the cache plays synchronously; otherwise play runs in the Volley response callback. A failure in
 * resolving or parsing goes to failed, which logs it and shows a toast without showing the dialog.
 */
package com.lanlatia.tv.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastSession;
import com.lanlatia.tv.Constants;
import com.lanlatia.tv.DatabaseHelper;
import com.lanlatia.tv.MonitorResponse;
import com.lanlatia.tv.MyApplication;
import com.lanlatia.tv.R;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.VolleySingleton;
import com.lanlatia.tv.activities.ExpandedControlsActivity;
import com.lanlatia.tv.adapters.PlayerAdapter;
import com.lanlatia.tv.base.utils.AesUtils;
import com.lanlatia.tv.models.ChannelsModel;
import com.lanlatia.tv.models.PlayerModel;
import com.lanlatia.tv.models.StreamLinksModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Plays one stream link. showStream resolves the link's token to the playable url and headers
 * (POST Constants.token, bodies AES with AES_PLAYER_JSON_BODY_KEY; answers are kept for the run in
 * Stash PLAYERCACHE, a JSON object by token). With a connected Cast session the url goes to the
 * session and the expanded controls open; otherwise this dialog lists the player apps that suit
 * the link (its player_compatibility names them; blank or "all" suits all), and the chosen one gets the url
 * by intent, with the headers as the "headers" extra (name, value, name, value ...) and the title
 * as "title". The choice is remembered under last_selected_player_id, where PlayerAdapter looks.
 * Playing records the channel as last played.
 */
public class VideoPlayerDialog extends Dialog {
    private static final String TAG = "VideoPlayerDialog";
    private static final String PLAYER_CACHE = "PLAYERCACHE";
    private static final String SELECTED_PLAYER = "last_selected_player_id";

    // Player apps: id = index + 1; the key is what a link's player_compatibility names.
    private static final String[] PLAYER_KEYS = {"vlc", "mx"};
    /**
     * PLAYER_KEYS, PLAYER_NAMES, PLAYER_PACKAGES and the icons array in onCreate are read by the
     * same index, so they must keep the same length and order; onCreate loops over
     * PLAYER_KEYS.length, and handOff maps an id back with id - 1.
     */
    private static final String[] PLAYER_NAMES = {"VLC", "MX Player"};
    private static final String[] PLAYER_PACKAGES = {"org.videolan.vlc", "com.mxtech.videoplayer.ad"};

    private final Context context;
    private final StreamLinksModel link;
    private final ChannelsModel channel;
    private final String token;
    /**
     * Set by play before show; handOff reads it for the intent data.
     */
    private String url;
    /**
     * Flattened name, value pairs for the headers extra; an empty array, not null, when the stream
     * has no headers.
     */
    private String[] headers = new String[0];

    public VideoPlayerDialog(Context context, StreamLinksModel link, ChannelsModel channel, String token) {
        super(context);
        this.context = context;
        this.link = link;
        this.channel = channel;
        this.token = token;
    }

    public void showStream() {
        // Every entry path plays through here, so the title is recorded here for the hand-off.
        Stash.put(Constants.VIDEO_TITLE, channel.getName());
        try {
            // The cache is one JSON object string keyed by link token; an unreadable cached string
            // throws JSONException and ends in failed.
            JSONObject cache = new JSONObject(Stash.getString(PLAYER_CACHE, "{}"));
            if (cache.has(token)) {
                play(cache.getString(token));
                return;
            }
            String body = AesUtils.encrypt(new JSONObject()
                    .put("endpoint", Constants.epToken)
                    .put("token", Stash.getString(Constants.SAVEDTOKEN))
                    .put("link_token", token).toString(), Constants.AES_PLAYER_JSON_BODY_KEY);
            // The response is trimmed before decryption, and the decrypted text is added to the
            // cache before play parses it, so a later showStream with the same token skips the
            // request.
            MonitorResponse request = new MonitorResponse(Request.Method.POST, Constants.token, body, response -> {
                try {
                    String stream = AesUtils.decrypt(response.trim(), Constants.AES_PLAYER_JSON_BODY_KEY);
                    JSONObject cached = new JSONObject(Stash.getString(PLAYER_CACHE, "{}"));
                    Stash.put(PLAYER_CACHE, cached.put(token, stream).toString());
                    play(stream);
                } catch (RuntimeException | JSONException e) {
                    failed(e);
                }
            }, this::failed);
            // Volley's own response cache is off; reuse goes only through PLAYERCACHE.
            request.setShouldCache(false);
            VolleySingleton.getmInstance(context).getRequestQueue().add(request);
        } catch (JSONException e) {
            failed(e);
        }
    }

    private void failed(Exception e) {
        Log.e(TAG, "stream not resolved", e);
        Toast.makeText(context, "Stream could not be loaded", Toast.LENGTH_SHORT).show();
    }

    private void play(String stream) throws JSONException {
        JSONObject json = new JSONObject(stream);
        url = json.getString("url");
        JSONObject headerJson = json.optJSONObject("headers");
        ArrayList<String> list = new ArrayList<>();
        if (headerJson != null) {
            // Each header becomes two entries in keys() order: {"Referer":"a","User-Agent":"b"}
            // gives [Referer, a, User-Agent, b].
            for (Iterator<String> it = headerJson.keys(); it.hasNext(); ) {
                String name = it.next();
                list.add(name);
                list.add(headerJson.getString(name));
            }
        }
        headers = list.toArray(new String[0]);

        CastSession session = ((MyApplication) context.getApplicationContext()).mCastSession;
        // A connected Cast session takes priority: the dialog is not shown, and the channel is
        // recorded as last played right after the load request.
        if (session != null && session.isConnected()) {
            MediaInfo info = new MediaInfo.Builder(url)
                    .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                    .setContentType(url.contains(".m3u8") ? "application/x-mpegURL" : "video/mp4")
                    .build();
            session.getRemoteMediaClient().load(info);
            DatabaseHelper.getInstance().addorUpdateLastPlayed(channel);
            context.startActivity(new Intent(context, ExpandedControlsActivity.class));
        } else {
            show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_video_player);
        ((TextView) findViewById(R.id.title)).setText(Stash.getString(Constants.VIDEO_TITLE));

        // Matching is by lowercase substring: "VLC,MX" becomes "vlc,mx" and marks both players as
        // suitable, "mx only" marks MX Player alone, and null or blank marks every player.
        String compatibility = link.getPlayer_compatibility() == null ? "" : link.getPlayer_compatibility().toLowerCase();
        int[] icons = {R.drawable.ic_player_vlc, R.drawable.ic_player_mx};
        ArrayList<PlayerModel> players = new ArrayList<>();
        for (int i = 0; i < PLAYER_KEYS.length; i++) {
            players.add(new PlayerModel(i + 1, PLAYER_NAMES[i], icons[i],
                    compatibility.trim().isEmpty() || compatibility.contains("all") || compatibility.contains(PLAYER_KEYS[i])));
        }
        PlayerAdapter adapter = new PlayerAdapter(context, players);
        // A row tap and the Play button both end in handOff; Play does nothing until the adapter
        // reports a selection.
        adapter.setPlayerClickListener((player, position) -> handOff(player));
        RecyclerView recycler = findViewById(R.id.players);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        recycler.setAdapter(adapter);
        findViewById(R.id.play).setOnClickListener(v -> {
            if (adapter.getSelectedPlayer() != null) {
                handOff(adapter.getSelectedPlayer());
            }
        });
    }

    private void handOff(PlayerModel player) {
        // Stored before launching, so the choice is remembered even when that app turns out not to
        // be installed.
        Stash.put(SELECTED_PLAYER, player.getId());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        intent.setPackage(PLAYER_PACKAGES[player.getId() - 1]);
        intent.putExtra("title", Stash.getString(Constants.VIDEO_TITLE));
        intent.putExtra("headers", headers);
        // The channel is recorded and the dialog dismissed only after startActivity returns; a
        // missing app leaves the dialog open for another choice.
        try {
            context.startActivity(intent);
            DatabaseHelper.getInstance().addorUpdateLastPlayed(channel);
            dismiss();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, player.getName() + " is not installed", Toast.LENGTH_SHORT).show();
        }
    }
}
