package com.velnemex.tele.utils.animations;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;

public class AnimationUtils {

    /**
     * Moves a view from (xFrom, yFrom) to (xTo, yTo), in absolute pixels, in durationMs.
     */
    public static Animation fromAtoB(float xFrom, float yFrom, float xTo, float yTo, AnimationListener listener, int durationMs) {
        Animation animation = new TranslateAnimation(Animation.ABSOLUTE, xFrom, Animation.ABSOLUTE, xTo,
                Animation.ABSOLUTE, yFrom, Animation.ABSOLUTE, yTo);
        animation.setDuration(durationMs);
        animation.setAnimationListener(listener);
        return animation;
    }
}
