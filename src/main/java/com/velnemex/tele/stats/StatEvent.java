/*
 * Builds a statistics event from a type, a name and dimensions keyed by integer index, and renders
 * it as one line of text. addDimension returns the same object, so dimensions can be chained onto
 * getScreenEvent.
 */
package com.velnemex.tele.stats;

import android.util.SparseArray;

/**
 * A statistics event: a type ("screen"), a name and numbered custom dimensions.
 */
public class StatEvent {

    public static final String TYPE_SCREEN = "screen";

    private final String mType;
    private final String mName;
    /**
     * SparseArray keeps its keys sorted, so toString lists dimensions by ascending index whatever
     * order they were added in. Adding the same index twice keeps only the last value.
     */
    private final SparseArray<String> mDimensions = new SparseArray<>();

    public StatEvent(String type, String name) {
        mType = type;
        mName = name;
    }

    public static StatEvent getScreenEvent(String name) {
        return new StatEvent(TYPE_SCREEN, name);
    }

    /** A null value leaves the dimension out. */
    public StatEvent addDimension(int index, String value) {
        if (value != null) {
            mDimensions.put(index, value);
        }
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(mType).append(':').append(mName);
        for (int i = 0; i < mDimensions.size(); i++) {
            // Example: a screen event named "Home" with dimension 3 set to "x" renders as
            // "screen:Home cd3=x".
            builder.append(" cd").append(mDimensions.keyAt(i)).append('=').append(mDimensions.valueAt(i));
        }
        return builder.toString();
    }
}
