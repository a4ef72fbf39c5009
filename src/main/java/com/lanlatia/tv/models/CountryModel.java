package com.lanlatia.tv.models;

/** A country row: its ordering id and name. */
public class CountryModel {
    private int id;
    private String name;

    public CountryModel() {
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
