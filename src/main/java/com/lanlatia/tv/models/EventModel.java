/*
 * Holds a live event so screens can pass it between each other through a Parcel. An event owns a
 * list of ChannelListItem, and each of those owns a list of LinkItem. Each of the three types
 * writes its fields in one fixed order and reads them back in that same order through its
 * protected Parcel constructor, while the CREATOR fields rebuild the nested lists. The two list
 * getters swap a null list for an empty one, so a null list is never written and callers can
 * iterate without checks.
 */
package com.lanlatia.tv.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A live event: start and end are epoch seconds. Its channels each carry the links to watch it
 * on. Parcelable so screens can pass event lists in Intents.
 */
public class EventModel implements Parcelable {
    private String id;
    private String title;
    private String type;
    private String category;
    private String time;
    /**
     * Epoch seconds, not milliseconds: a start two hours ahead is System.currentTimeMillis() /
     * 1000 + 7200, and events read back from the store come earliest start first.
     */
    private long startTimestamp;
    private long endTimestamp;
    private String status;
    /**
     * Starts empty, but setChannelList can still store null here; getChannelList then replaces it.
     */
    private ArrayList<ChannelListItem> channelList = new ArrayList<>();

    public EventModel() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added to one method
     * must go at the same position in the other, or every later field is read from the wrong
     * bytes.
     */
    protected EventModel(Parcel in) {
        id = in.readString();
        title = in.readString();
        type = in.readString();
        category = in.readString();
        time = in.readString();
        startTimestamp = in.readLong();
        endTimestamp = in.readLong();
        status = in.readString();
        // Each channel is rebuilt through ChannelListItem.CREATOR, whose constructor in turn
        // rebuilds that channel's links.
        channelList = in.createTypedArrayList(ChannelListItem.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(type);
        dest.writeString(category);
        dest.writeString(time);
        dest.writeLong(startTimestamp);
        dest.writeLong(endTimestamp);
        dest.writeString(status);
        // Goes through the getter, so a null field is written as an empty list and the reading
        // side always gets a list back.
        dest.writeTypedList(getChannelList());
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so no content flags are reported.
        return 0;
    }

    /**
     * Android's Parcelable contract finds this static field by name to rebuild events taken out of
     * Intents.
     */
    public static final Creator<EventModel> CREATOR = new Creator<EventModel>() {
        @Override
        public EventModel createFromParcel(Parcel in) {
            return new EventModel(in);
        }

        @Override
        public EventModel[] newArray(int size) {
            return new EventModel[size];
        }
    };

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }

    public void setTime(String time) { this.time = time; }

    public long getStartTimestamp() { return startTimestamp; }
    public void setStartTimestamp(long startTimestamp) { this.startTimestamp = startTimestamp; }

    public long getEndTimestamp() { return endTimestamp; }
    public void setEndTimestamp(long endTimestamp) { this.endTimestamp = endTimestamp; }

    public void setStatus(String status) { this.status = status; }

    /** Never null: an event without channels has an empty list. */
    public ArrayList<ChannelListItem> getChannelList() {
        // The lazy swap also covers a list set to null after construction, not only one left null
        // by reading.
        if (channelList == null) channelList = new ArrayList<>();
        return channelList;
    }

    public void setChannelList(ArrayList<ChannelListItem> channelList) { this.channelList = channelList; }

    /** A channel showing the event ("c_name") with its links. */
    public static class ChannelListItem implements Parcelable {
        private String cName;
        private ArrayList<LinkItem> links = new ArrayList<>();

        public ChannelListItem() {
        }

        /**
         * Reads in the order writeToParcel below writes: the name first, then the links.
         */
        protected ChannelListItem(Parcel in) {
            cName = in.readString();
            links = in.createTypedArrayList(LinkItem.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(cName);
            // The getter turns a null list into an empty one before writing, as at event level.
            dest.writeTypedList(getLinks());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ChannelListItem> CREATOR = new Creator<ChannelListItem>() {
            @Override
            public ChannelListItem createFromParcel(Parcel in) {
                return new ChannelListItem(in);
            }

            @Override
            public ChannelListItem[] newArray(int size) {
                return new ChannelListItem[size];
            }
        };

        public String getcName() { return cName; }
        public void setcName(String cName) { this.cName = cName; }

        /** Never null: a channel without links has an empty list. */
        public ArrayList<LinkItem> getLinks() {
            if (links == null) links = new ArrayList<>();
            return links;
        }

        public void setLinks(ArrayList<LinkItem> links) { this.links = links; }
    }

    /** One link of an event channel; priority is kept as the server's text. */
    public static class LinkItem implements Parcelable {
        private String name;
        private String token;
        private String url;
        /**
         * Kept as text here, while StreamLinksModel holds its priority as an int; this class does
         * no conversion between the two.
         */
        private String priority;
        private String requestHeader;
        private String playerHeader;
        private String playerCompatibility;

        public LinkItem() {
        }

        /**
         * Seven strings are read in the order writeToParcel writes them; since all share one type,
         * swapping two would silently put one field's value into another instead of failing.
         */
        protected LinkItem(Parcel in) {
            name = in.readString();
            token = in.readString();
            url = in.readString();
            priority = in.readString();
            requestHeader = in.readString();
            playerHeader = in.readString();
            playerCompatibility = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(token);
            dest.writeString(url);
            dest.writeString(priority);
            dest.writeString(requestHeader);
            dest.writeString(playerHeader);
            dest.writeString(playerCompatibility);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Used by ChannelListItem's createTypedArrayList call to rebuild each link of a channel.
         */
        public static final Creator<LinkItem> CREATOR = new Creator<LinkItem>() {
            @Override
            public LinkItem createFromParcel(Parcel in) {
                return new LinkItem(in);
            }

            @Override
            public LinkItem[] newArray(int size) {
                return new LinkItem[size];
            }
        };

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }

        public String getToken() { return token; }
        public void setToken(String token) { this.token = token; }

        public String getUrl() { return url; }
        public void setUrl(String url) { this.url = url; }

        public String getPriority() { return priority; }
        public void setPriority(String priority) { this.priority = priority; }

        public String getRequestHeader() { return requestHeader; }
        public void setRequestHeader(String requestHeader) { this.requestHeader = requestHeader; }

        public String getPlayerHeader() { return playerHeader; }
        public void setPlayerHeader(String playerHeader) { this.playerHeader = playerHeader; }

        public String getPlayerCompatibility() { return playerCompatibility; }
        public void setPlayerCompatibility(String playerCompatibility) { this.playerCompatibility = playerCompatibility; }
    }
}
