package com.velnemex.tele.model;

import org.parceler.Parcel;

/**
 * A video of a program or a news item: content is the stream to play, url the page or file link.
 */
@Parcel
public class Video {
    public String content;
    public String url;

    public String getContent() {
        return content;
    }

    public String getURL() {
        return url == null ? content : url;
    }
}
