/*
 * Parceler topic with an id and a name; Datas looks topics up by id.
 */
package com.velnemex.tele.model.programs;

import org.parceler.Parcel;

@Parcel
public class Topic {
    public int id;
    public String name;
}
