package com.fenvitor.playerlibrary.model;

/**
 * One stream of a channel: live or on demand, audio or video, read from the station data file.
 */
public class Stream {
    private String id;
    private String name;
    private String url;
    private String image;
    private String type;
    private boolean live;
    private Long duration;
    private Long creationTime;
    private transient Channel channel;

    public String getId() { return id; }
    public String getName() { return name; }
    public String getUrl() { return url; }
    public String getImage() { return image; }
    public String getType() { return type; }
    public boolean getLive() { return live; }
    public Long getDuration() { return duration; }
    public Long getCreationTime() { return creationTime; }
    public Channel getChannel() { return channel; }
    public void setChannel(Channel channel) { this.channel = channel; }
}
