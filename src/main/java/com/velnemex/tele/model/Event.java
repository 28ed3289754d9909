/*
 * Parceler-serializable event with an id, title, link and image.
 */
package com.velnemex.tele.model;

import org.parceler.Parcel;

@Parcel
public class Event {
    public int id;
    public String title;
    public String url;
    public String image;
}
