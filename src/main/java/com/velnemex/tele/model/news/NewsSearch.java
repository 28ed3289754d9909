/*
 * Parceler summary of a news item: ids, title and image.
 */
package com.velnemex.tele.model.news;

import org.parceler.Parcel;

@Parcel
public class NewsSearch {
    public int id;
    public String object_id;
    public String title;
    public String image;
}
