/*
 * Keeps all-channels FastProgram lists in a static, process-wide map keyed by the DateUtils date
 * parameter, where a second add for the same day key replaces the first.
 */
package com.velnemex.tele.managers;

import com.velnemex.tele.model.programs.FastProgram;
import com.velnemex.tele.utils.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The all-channels timeline, kept by day.
 */
public class AllChannelsManager {

    private static final Map<String, List<FastProgram>> mPrograms = new HashMap<>();

    public static void addProgram(Date date, List<FastProgram> programs) {
        mPrograms.put(DateUtils.getInstance().getDateParameter(date), programs);
    }
}
