/*
 * Builds image-host URLs for channel logos, packages and programs. loadImage loads any of them
 * into an ImageView through one Picasso instance that is created on first use.
 */
package com.velnemex.tele.utils;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Image URLs of the image host, loaded with Picasso.
 */
public class ImageUtils {

    public static final String IMAGE_HOST = "http://images.tvmagazine.example";

    /**
     * Built from the application context on the first loadImage call, then reused by every later
     * call.
     */
    private static Picasso sPicasso;

    public static void loadImage(Context context, String url, ImageView imageView, int placeholder, Callback callback) {
        if (sPicasso == null) {
            sPicasso = new Picasso.Builder(context.getApplicationContext()).build();
        }
        // A blank URL is passed to Picasso as null, so no request is made and the placeholder, if
        // any, is shown.
        RequestCreator request = sPicasso.load(Utils.isEmptyString(url) ? null : url);
        // A 0 placeholder means none; otherwise the same drawable is shown while loading and on
        // failure.
        if (placeholder != 0) {
            request.placeholder(placeholder).error(placeholder);
        }
        request.into(imageView, callback);
    }

    public static String getImageUrlForChannelLogo(int channelThirdPartId) {
        return IMAGE_HOST + "/channels/" + channelThirdPartId + ".png";
    }

    public static String getImageUrlForPackage(int packageId) {
        return IMAGE_HOST + "/packages/" + packageId + ".png";
    }

    public static String getImageUrlForProgram(String name) {
        // Example: "a.jpg" gives IMAGE_HOST + "/programs/a.jpg"; a blank name gives null, which
        // loadImage also accepts.
        return Utils.isEmptyString(name) ? null : IMAGE_HOST + "/programs/" + name;
    }
}
