/*
 * Holds one scheduled program's name, image address, start and end, read only through its getters.
 */
package com.fenvitor.playerlibrary.model;

/** One program of a live stream's schedule. */
public class ProgramSchedule {
    private String name;
    private String imageURL;
    private long start;
    private long end;

    public String getName() { return name; }
    public String getImageURL() { return imageURL; }
    public long getStart() { return start; }
    public long getEnd() { return end; }
}
