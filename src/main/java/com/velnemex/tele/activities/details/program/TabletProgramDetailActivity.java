package com.velnemex.tele.activities.details.program;

/**
 * Program detail on tablets: the same screen, free to turn with the device.
 */
public class TabletProgramDetailActivity extends ProgramDetailActivity {

    @Override
    protected void setOrientation() {
        // Tablets are not locked to one orientation.
    }
}
