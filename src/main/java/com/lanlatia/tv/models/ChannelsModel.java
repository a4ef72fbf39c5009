/*
 * A mutable bean whose one rule is that the stream link list reads as non-null. The field starts
 * as an empty list, and the constructor and setter replace null with a new empty list. The getter
 * repairs a null written straight into the field, as Gson does for a JSON null, and toString goes
 * through the getter so it never prints null links. The setter keeps the list it is given, so
 * later changes to that list show in the channel.
 */
package com.lanlatia.tv.models;

import java.util.ArrayList;

/**
 * A channel as the server sends it. Field names are the JSON keys, so Gson reads and writes the
 * server form directly. {@code ID} is the numeric id of the tab/category a grid tile stands for;
 * {@code _id} is the channel's own id.
 */
public class ChannelsModel {
    private String _id;
    private String name;
    private String category;
    private String image;
    private String imageUrl;
    private boolean hide;
    private String country;
    /**
     * Also the value kept when the JSON has no streamingLinks key, since the no-argument
     * constructor runs this initializer.
     */
    private ArrayList<StreamLinksModel> streamingLinks = new ArrayList<>();
    private int ID;
    private int __v;

    public ChannelsModel() {
    }

    public ChannelsModel(String _id, String name, String category, String image, String imageUrl, boolean hide,
                         String country, ArrayList<StreamLinksModel> streamingLinks, int ID, int __v) {
        this._id = _id;
        this.name = name;
        this.category = category;
        this.image = image;
        this.imageUrl = imageUrl;
        this.hide = hide;
        this.country = country;
        // Goes through the setter so a null list becomes empty here too.
        setStreamingLinks(streamingLinks);
        this.ID = ID;
        this.__v = __v;
    }

    public String get_id() { return _id; }
    public void set_id(String _id) { this._id = _id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }

    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }

    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

    public boolean isHide() { return hide; }
    public void setHide(boolean hide) { this.hide = hide; }

    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }

    /** Never null: a channel without links has an empty list. */
    public ArrayList<StreamLinksModel> getStreamingLinks() {
        // Replaces a null field with an empty list that is kept, so callers using size() and
        // get(0) never meet null.
        if (streamingLinks == null) streamingLinks = new ArrayList<>();
        return streamingLinks;
    }

    public void setStreamingLinks(ArrayList<StreamLinksModel> streamingLinks) {
        this.streamingLinks = streamingLinks != null ? streamingLinks : new ArrayList<>();
    }

    public int getID() { return ID; }
    public void setID(int ID) { this.ID = ID; }

    public int get__v() { return __v; }
    public void set__v(int __v) { this.__v = __v; }

    @Override
    public String toString() {
        // Links come last and through the getter, so a channel whose field was null prints an
        // empty list.
        return "ChannelsModel{" +
                "_id='" + _id + '\'' +
                ", name='" + name + '\'' +
                ", category='" + category + '\'' +
                ", image='" + image + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", hide=" + hide +
                ", country='" + country + '\'' +
                ", ID=" + ID +
                ", __v=" + __v +
                ", streamingLinks=" + getStreamingLinks() +
                '}';
    }
}
