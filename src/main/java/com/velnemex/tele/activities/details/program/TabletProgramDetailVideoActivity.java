package com.velnemex.tele.activities.details.program;

/**
 * Program detail with a video on tablets, free to turn with the device.
 */
public class TabletProgramDetailVideoActivity extends ProgramDetailVideoActivity {

    @Override
    protected void setOrientation() {
        // Tablets are not locked to one orientation.
    }
}
