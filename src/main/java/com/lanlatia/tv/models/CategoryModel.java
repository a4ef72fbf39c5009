/*
 * A mutable bean filled through setters after the no-argument constructor. The image URL setter
 * turns null into "", so getImageUrl never returns null. Name and priority stay null until set,
 * while eventCount and iconResourceId start at 0.
 */
package com.lanlatia.tv.models;

/** A live-event category tile. The image URL is "" when unset; the icon 0 means none. */
public class CategoryModel {
    private String name;
    private String imageUrl = "";
    private String priority;
    private int eventCount;
    private int iconResourceId;

    public CategoryModel() {
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl != null ? imageUrl : ""; }

    public String getPriority() { return priority; }
    public void setPriority(String priority) { this.priority = priority; }

    public void setEventCount(int eventCount) { this.eventCount = eventCount; }

    public int getIconResourceId() { return iconResourceId; }
    public void setIconResourceId(int iconResourceId) { this.iconResourceId = iconResourceId; }
}
