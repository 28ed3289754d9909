/*
 * Parceler news article whose publication time arrives as Unix seconds and is converted to a Date
 * on request.
 */
package com.velnemex.tele.model.news;

import com.velnemex.tele.model.Video;

import java.util.Date;

import org.parceler.Parcel;

@Parcel
public class News {
    public int id;
    public String object_id;
    public String title;
    public String author;
    public String rubric;
    public String type;
    public String dimension11;
    public String intro;
    /** HTML. */
    public String body;
    public String image;
    /** Unix time in seconds. */
    public long published;
    public Video video;

    public Date getDatePublished() {
        // Multiplying by 1000L in long arithmetic gives milliseconds without int overflow;
        // published 0 gives the epoch.
        return new Date(published * 1000L);
    }
}
