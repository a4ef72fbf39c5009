package com.lanlatia.tv.models;

import java.util.List;

/**
 * One country section of a channel list: the country name, its channels and the rank (id) the
 * sections are sorted by; 0 until a country ranking is applied.
 */
public class CountriesChannelModel {
    private final String name;
    private final List<ChannelsModel> channels;
    private int id;

    public CountriesChannelModel(String name, List<ChannelsModel> channels) {
        this.name = name;
        this.channels = channels;
    }

    public String getName() { return name; }

    public List<ChannelsModel> getChannels() { return channels; }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
}
