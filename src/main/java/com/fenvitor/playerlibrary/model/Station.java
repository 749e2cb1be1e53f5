package com.fenvitor.playerlibrary.model;

import java.util.List;

/** The station: its images, channels and social links, read from the station data file. */
public class Station {
    private String id;
    private String name;
    private Images images;
    private List<Channel> channels;
    private List<SocialItem> socialItems;

    public String getId() { return id; }
    public String getName() { return name; }
    public Images getImages() { return images; }
    public List<Channel> getChannels() { return channels; }
    public List<SocialItem> getSocialItems() { return socialItems; }

    /** The station's artwork. */
    public static class Images {
        private String logo;

        public String getLogo() { return logo; }
    }
}
