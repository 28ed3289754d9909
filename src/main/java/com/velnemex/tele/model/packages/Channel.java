package com.velnemex.tele.model.packages;

import org.parceler.Parcel;
import org.parceler.Transient;

@Parcel
public class Channel {
    public int id;
    public int third_part_id;
    public String label;
    public int broadcast_channel_id;

    /**
     * Selection state in the channel choice; kept out of JSON and parcels.
     */
    @Transient
    public transient boolean mIsChecked;
}
