package com.velnemex.tele.activities.details.program;

import android.net.Uri;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.velnemex.tele.R;

/**
 * Program detail for a program with a video: the header plays the video instead of showing the
 * photo.
 */
public class ProgramDetailVideoActivity extends ProgramDetailActivity {

    private VideoView mVideo;

    @Override
    protected void paintMainHeader() {
        mVideo = findViewById(R.id.program_video);
        mImage.setVisibility(View.GONE);
        mVideo.setVisibility(View.VISIBLE);
        mVideo.setMediaController(new MediaController(this));
        mVideo.setVideoURI(Uri.parse(mProgram.video.getContent()));
        mVideo.start();
    }
}
