package com.lanlatia.tv.models;

/**
 * The user's local view of a channel tab: its id, name and the order it is shown in. Built from
 * id and name alone (as read back from the table, already in order) the priority is 0 for all.
 */
public class TabLocal {
    private final int id;
    private final String name;
    private final int priority;

    public TabLocal(int id, String name, int priority) {
        this.id = id;
        this.name = name;
        this.priority = priority;
    }

    public TabLocal(int id, String name) {
        this(id, name, 0);
    }

    public int getId() { return id; }

    public String getName() { return name; }

    public int getPriority() { return priority; }
}
