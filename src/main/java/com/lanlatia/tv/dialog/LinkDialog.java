package com.lanlatia.tv.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlatia.tv.R;
import com.lanlatia.tv.models.ChannelsModel;
import com.lanlatia.tv.models.StreamLinksModel;

/**
 * Lists a channel's stream links, one button each; the chosen link plays the way a channel with a
 * single link does, through {@link VideoPlayerDialog#showStream()}.
 */
public class LinkDialog extends Dialog {
    private final ChannelsModel model;

    public LinkDialog(Context context, ChannelsModel model) {
        super(context);
        this.model = model;
    }

    /**
     * Plays a channel as the channel lists do: several links open this list, one link plays at
     * once, none says so.
     */
    public static void play(Context context, ChannelsModel model) {
        if (model.getStreamingLinks().size() > 1) {
            new LinkDialog(context, model).show();
        } else if (model.getStreamingLinks().size() == 0) {
            Toast.makeText(context, "No Streaming link found", Toast.LENGTH_SHORT).show();
        } else {
            new VideoPlayerDialog(context, model.getStreamingLinks().get(0), model,
                    model.getStreamingLinks().get(0).getToken()).showStream();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_links);
        ((TextView) findViewById(R.id.title)).setText(model.getName());
        LinearLayout linkList = findViewById(R.id.linkList);
        for (int i = 0; i < model.getStreamingLinks().size(); i++) {
            StreamLinksModel link = model.getStreamingLinks().get(i);
            View row = LayoutInflater.from(getContext()).inflate(R.layout.links, linkList, false);
            Button button = row.findViewById(R.id.linkText);
            String name = link.getName();
            button.setText(name == null || name.isEmpty() ? "Link " + (i + 1) : name);
            button.setOnClickListener(v -> {
                dismiss();
                new VideoPlayerDialog(getContext(), link, model, link.getToken()).showStream();
            });
            linkList.addView(row);
        }
    }
}
