/*
 * Parceler channel package with its id, name and whether it is the default.
 */
package com.velnemex.tele.model.packages;

import org.parceler.Parcel;

@Parcel
public class Package {
    public int id;
    public String name;
    public boolean isDefault;
}
