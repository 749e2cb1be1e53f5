/*
 * A news source: its type (e.g. "rss"), the address of its feed and an optional display name.
 */
package com.fenvitor.player.library.managers.news;

public class Source {
    private final String type;
    private final String url;
    private final String name;

    public Source(String type, String url, String name) {
        this.type = type;
        this.url = url;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
