/*
 * A user comment on a news item, passed between Android components through a hand-written
 * Parcelable whose writes and reads must keep the same order: ID, Name, Text, then Created.
 */
package com.velnemex.tele.model.news;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.velnemex.tele.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Comment implements Parcelable {
    public String ID;
    public String Name;
    public String Text;
    /** Unix time in seconds. */
    public long Created;

    public Comment() {
    }

    protected Comment(Parcel in) {
        ID = in.readString();
        Name = in.readString();
        Text = in.readString();
        // Must match the order of writeToParcel; a new field has to go in at the same place in
        // both.
        Created = in.readLong();
    }

    public String getName(Context context) {
        // A null, empty or whitespace-only name shows the localized anonymous label.
        return Name == null || Name.trim().isEmpty() ? context.getString(R.string.comment_anonymous) : Name;
    }

    public String getFormattedTime() {
        // Seconds times 1000L as a long give milliseconds (Created 60 gives 60000 ms after the
        // epoch). The result is day/month/year with 24-hour time in the device's default time
        // zone.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(new Date(Created * 1000L));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ID);
        dest.writeString(Name);
        dest.writeString(Text);
        dest.writeLong(Created);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
}
