/*
 * Holds one group of search results, namely the channels found under one tab and labelled with
 * that tab's name; the list is stored as passed, not copied.
 */
package com.lanlatia.tv.models;

import java.util.ArrayList;

public class SearchResultSection {
    private String tabName;
    private ArrayList<ChannelsModel> channels;

    public SearchResultSection(String tabName, ArrayList<ChannelsModel> channels) {
        this.tabName = tabName;
        this.channels = channels;
    }

    public String getTabName() {
        return tabName;
    }

    public ArrayList<ChannelsModel> getChannels() {
        return channels;
    }
}
