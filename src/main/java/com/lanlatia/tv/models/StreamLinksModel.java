/*
 * Carries one streaming link of a channel as a plain bean with a no-argument constructor and a
 * getter and setter for each field, so it can be filled one field at a time. toString prints every
 * field, token and url included, in a fixed order.
 */
package com.lanlatia.tv.models;

/** One streaming link of a channel; field names are the server's JSON keys. */
public class StreamLinksModel {
    private String _id;
    private String name;
    private String token;
    /**
     * Whole-number rank; the store hands a channel's links back sorted ascending by it, so a link
     * with priority 1 comes before one with 2.
     */
    private int priority;
    private String request_header;
    private String player_header;
    private String url;
    private String player_compatibility;

    public StreamLinksModel() {
    }

    public String get_id() { return _id; }
    public void set_id(String _id) { this._id = _id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }

    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }

    public String getRequest_header() { return request_header; }
    public void setRequest_header(String request_header) { this.request_header = request_header; }

    public String getPlayer_header() { return player_header; }
    public void setPlayer_header(String player_header) { this.player_header = player_header; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getPlayer_compatibility() { return player_compatibility; }
    public void setPlayer_compatibility(String player_compatibility) { this.player_compatibility = player_compatibility; }

    @Override
    public String toString() {
        // Text fields are wrapped in single quotes, so a null one prints as 'null', while priority
        // prints without quotes.
        return "StreamLinksModel{" +
                "_id='" + _id + '\'' +
                ", name='" + name + '\'' +
                ", token='" + token + '\'' +
                ", priority=" + priority +
                ", request_header='" + request_header + '\'' +
                ", player_header='" + player_header + '\'' +
                ", url='" + url + '\'' +
                ", player_compatibility='" + player_compatibility + '\'' +
                '}';
    }
}
