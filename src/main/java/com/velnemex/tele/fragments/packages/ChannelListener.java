package com.velnemex.tele.fragments.packages;

/**
 * Told by ChannelAdapter each time a channel is checked or unchecked.
 */
public interface ChannelListener {
    void onChannelStateChanged(boolean isChecked);
}
