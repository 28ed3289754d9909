/*
 * Shows a program's start and end hours, or in replay mode its broadcast day and start hour
 * through a string resource.
 */
package com.velnemex.tele.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.velnemex.tele.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A program's time: "20h50 - 22h30", or its broadcast day and hour in replay mode.
 */
public class ProgramTimeView extends AppCompatTextView {

    public ProgramTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTime(Date start, Date end, boolean replayMode) {
        // A time of 20:50 formats as "20h50"; the 'h' is a literal between the quotes.
        SimpleDateFormat hour = new SimpleDateFormat("HH'h'mm", Locale.FRANCE);
        if (replayMode) {
            SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy 'à' HH'h'mm", Locale.FRANCE);
            // Replay mode leaves out the end time. The resource receives text of the form
            // "dd/MM/yyyy à 20h50".
            setText(getContext().getString(R.string.program_time_replay, day.format(start)));
        } else {
            // Example: "20h50 - 22h30".
            setText(hour.format(start) + " - " + hour.format(end));
        }
    }
}
