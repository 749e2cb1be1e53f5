package com.fenvitor.playerlibrary.model;

/** A social network link of the station. */
public class SocialItem {
    private String name;
    private String url;

    public String getName() { return name; }
    public String getUrl() { return url; }
}
