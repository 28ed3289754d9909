/*
 * Gallery photo whose name ImageUtils turns into a full image URL, with a null caption read as an
 * empty string.
 */
package com.velnemex.tele.model;

import com.velnemex.tele.utils.ImageUtils;

import org.parceler.Parcel;

@Parcel
public class PhotoForGallery {
    public String name;
    public String caption;

    public String getCaption() {
        return caption == null ? "" : caption;
    }

    public String getURL() {
        return ImageUtils.getImageUrlForProgram(name);
    }
}
