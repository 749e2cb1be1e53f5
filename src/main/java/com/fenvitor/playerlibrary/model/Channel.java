package com.fenvitor.playerlibrary.model;

import java.util.List;

/** A channel of the station and its streams, read from the station data file. */
public class Channel {
    private String id;
    private String name;
    private String description;
    private String image;
    private boolean premiumContent;
    private List<Stream> streams;

    public String getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getImage() { return image; }
    public boolean getPremiumContent() { return premiumContent; }
    public List<Stream> getStreams() { return streams; }
}
