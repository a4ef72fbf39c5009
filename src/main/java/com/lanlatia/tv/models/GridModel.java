/*
 * A grid entry exposes its identity, image, sort priority and channel list, and can filter those
 * channels by name.
 */
package com.lanlatia.tv.models;

import java.util.ArrayList;

public interface GridModel {
    int getPriority();
    ArrayList<ChannelsModel> getChannels();
    ArrayList<ChannelsModel> filterChannelsByName(String query);
    String getImage_url();
    int getId();
    String getName();
    String getObject();
}
