package com.velnemex.tele.androidtv.datas;

import com.velnemex.tele.model.news.News;
import com.velnemex.tele.model.programs.Program;

import java.util.ArrayList;
import java.util.List;

/**
 * What the TV screens show: tonight's first-part and second-part programs and the news videos,
 * as DatasTvLoader delivered them.
 */
public class DatasTv {

    private static DatasTv mInstance;

    private Program[] mProgramsNightFirstPart = new Program[0];
    private Program[] mProgramsNightSecondPart = new Program[0];
    private News[] mNewsVideo = new News[0];

    public static DatasTv getInstance() {
        if (mInstance == null) {
            mInstance = new DatasTv();
        }
        return mInstance;
    }

    public Program[] getProgramsNightFirstPart() {
        return mProgramsNightFirstPart;
    }

    public void setProgramsNightFirstPart(Program[] programs) {
        mProgramsNightFirstPart = programs == null ? new Program[0] : programs;
    }

    public Program[] getProgramsNightSecondPart() {
        return mProgramsNightSecondPart;
    }

    public void setProgramsNightSecondPart(Program[] programs) {
        mProgramsNightSecondPart = programs == null ? new Program[0] : programs;
    }

    public News[] getNewsVideo() {
        return mNewsVideo;
    }

    public void setNewsVideo(News[] news) {
        mNewsVideo = news == null ? new News[0] : news;
    }

    /** The first-part programs that have a video to play. */
    public Program[] getProgramFirstPartBrightcove() {
        return withVideo(mProgramsNightFirstPart);
    }

    /** The second-part programs that have a video to play. */
    public Program[] getProgramSecondPartBrightcove() {
        return withVideo(mProgramsNightSecondPart);
    }

    public Program getFirstPartProgramById(String id) {
        return findById(mProgramsNightFirstPart, id);
    }

    public Program getSecondPartProgramById(String id) {
        return findById(mProgramsNightSecondPart, id);
    }

    public News getNewsById(String id) {
        for (News news : mNewsVideo) {
            if (String.valueOf(news.id).equals(id)) {
                return news;
            }
        }
        return null;
    }

    public static Program[] withVideo(Program[] programs) {
        List<Program> result = new ArrayList<>();
        if (programs != null) {
            for (Program program : programs) {
                if (program.hasVideo()) {
                    result.add(program);
                }
            }
        }
        return result.toArray(new Program[0]);
    }

    private static Program findById(Program[] programs, String id) {
        for (Program program : programs) {
            if (String.valueOf(program.id).equals(id)) {
                return program;
            }
        }
        return null;
    }
}
