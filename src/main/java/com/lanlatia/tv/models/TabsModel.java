/*
 * Models a tab that groups channels, implementing GridModel with plain fields and setters. Each
 * constructor sets a different subset of fields, and any field not passed keeps its Java default:
 * id and priority 0, isHidden false, strings and channels null. Only the full constructor or
 * setChannels fills the channel list that filterChannelsByName searches.
 */
package com.lanlatia.tv.models;

import java.util.ArrayList;

public class TabsModel implements GridModel {
    int id;
    String name;
    int priority;
    String image_url;

    /**
     * The only constructor that sets every field.
     */
    public TabsModel(int _id, int priority, String name, String image_url, String object, ArrayList<ChannelsModel> channels, boolean isHidden) {
        this.id = _id;
        this.priority = priority;
        this.name = name;
        this.image_url = image_url;
        this.object = object;
        this.channels = channels;
        this.isHidden = isHidden;
    }

    public TabsModel() {
    }

    public TabsModel(int _id, String name) {
        this.id = _id;
        this.name = name;
    }

    public TabsModel(String name, String object) {
        this.name = name;
        this.object = object;
    }

    public TabsModel(String name, String object, boolean isHidden) {
        this.name = name;
        this.object = object;
        this.isHidden = isHidden;
    }

    public TabsModel(int _id, String name, String image_url, String object) {
        this.id = _id;
        this.name = name;
        this.image_url = image_url;
        this.object = object;
    }

    public TabsModel(int _id, String name, String image_url, String object, boolean isHidden) {
        this.id = _id;
        this.name = name;
        this.image_url = image_url;
        this.object = object;
        this.isHidden = isHidden;
    }

    public TabsModel(String name, String image_url, String object, boolean isHidden) {
        this.name = name;
        this.image_url = image_url;
        this.object = object;
        this.isHidden = isHidden;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setChannels(ArrayList<ChannelsModel> channels) {
        this.channels = channels;
    }

    @Override
    public ArrayList<ChannelsModel> getChannels() {
        return channels;
    }

    /**
     * A null, empty or blank query returns the stored list itself, not a copy, so changes to the
     * result also change the tab. Any other query builds a new list of the channels whose names
     * contain it, ignoring case; for example, news matches World News and Newsline but not Sports.
     */
    @Override
    public ArrayList<ChannelsModel> filterChannelsByName(String name) {
        if (name == null || name.isEmpty() || name.isBlank()) {
            return channels;
        }
        ArrayList<ChannelsModel> res = new ArrayList<>();
        for (ChannelsModel channel : channels) {
            if (channel.getName().toLowerCase().contains(name.toLowerCase())) {
                res.add(channel);
            }
        }
        return res;
    }

    @Override
    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int _id) {
        this.id = _id;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean hidden) {
        isHidden = hidden;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }

    // Converts a GridModel into a TabsModel (id, name, image and object only)
    public static TabsModel fromGridModel(GridModel gridModel) {
        // priority, channels and isHidden are not passed, so the result has priority 0, no channel
        // list and isHidden false.
        return new TabsModel(
                gridModel.getId(),
                gridModel.getName(),
                gridModel.getImage_url(),
                gridModel.getObject()
        );
    }

    @Override
    public String toString() {
        return "TabsModel{" +
                "_id=" + id +
                ", name='" + name + '\'' +
                ", id='" + priority + '\'' +
                ", image_url='" + image_url + '\'' +
                ", object=" + object +
                '}';
    }

    /**
     * Declared at the end of the class but used by the constructors and accessors above; object
     * and channels stay null until set.
     */
    String object;
    boolean isHidden;
    ArrayList<ChannelsModel> channels;
}
