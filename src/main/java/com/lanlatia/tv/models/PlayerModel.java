package com.lanlatia.tv.models;

/** A player app the user can hand a stream to: id, shown name, icon and whether it can play it. */
public class PlayerModel {
    private final int id;
    private final String name;
    private final int iconResource;
    private final boolean compatible;
    private boolean selected;

    public PlayerModel(int id, String name, int iconResource, boolean compatible) {
        this.id = id;
        this.name = name;
        this.iconResource = iconResource;
        this.compatible = compatible;
    }

    public int getId() { return id; }

    public String getName() { return name; }

    public int getIconResource() { return iconResource; }

    public boolean isCompatible() { return compatible; }

    public void setSelected(boolean selected) { this.selected = selected; }
}
