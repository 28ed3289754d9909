package com.velnemex.tele.fragments.gallery;

/**
 * Told by a gallery page when its picture is tapped.
 */
public interface OnImageClickedListener {
    void onImageClicked();
}
