package com.velnemex.tele.androidtv.datas;

import android.content.Context;
import android.content.Loader;

import com.android.volley.VolleyError;
import com.velnemex.tele.io.Datas;
import com.velnemex.tele.io.Parser;
import com.velnemex.tele.io.volley.request.GsonRequest;
import com.velnemex.tele.model.news.News;
import com.velnemex.tele.model.programs.Program;
import com.velnemex.tele.utils.MyLog;

import java.util.Date;

/**
 * Loads, for the selected package, tonight's first and second part (only the programs with a
 * video, the TV plays them; nothing is stored in Datas) and the news videos, then delivers
 * DatasTv once the three answers (or their cache on error) are in. Volley answers on the main
 * thread, so no background thread is needed.
 */
public class DatasTvLoader extends Loader<DatasTv> {

    private static final String LOG_TAG = DatasTvLoader.class.getSimpleName();
    private static final int REQUEST_COUNT = 3;

    private DatasTv mDatas;
    private int mPending;
    private int mGeneration;

    public DatasTvLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        if (mDatas != null) {
            deliverResult(mDatas);
        }
        if (mDatas == null || takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        MyLog.d(LOG_TAG + " - load");
        final int generation = ++mGeneration;
        final DatasTv datas = DatasTv.getInstance();
        mPending = REQUEST_COUNT;
        Date tonight = new Date();
        int packageId = Datas.getInstance().getSelectedPackageId();

        Parser.getProgramsNightFirstPart(tonight, packageId, false, new GsonRequest.Listener<Program[]>() {
            @Override
            public void onResponse(Program[] response, boolean fromCache) {
                datas.setProgramsNightFirstPart(DatasTv.withVideo(response));
                onPartLoaded(generation, datas);
            }
        }, new GsonRequest.ErrorListener<Program[]>() {
            @Override
            public void onErrorResponse(VolleyError error, Program[] optionalResponse) {
                datas.setProgramsNightFirstPart(DatasTv.withVideo(optionalResponse));
                onPartLoaded(generation, datas);
            }
        });

        Parser.getProgramsNightSecondPart(tonight, packageId, false, new GsonRequest.Listener<Program[]>() {
            @Override
            public void onResponse(Program[] response, boolean fromCache) {
                datas.setProgramsNightSecondPart(DatasTv.withVideo(response));
                onPartLoaded(generation, datas);
            }
        }, new GsonRequest.ErrorListener<Program[]>() {
            @Override
            public void onErrorResponse(VolleyError error, Program[] optionalResponse) {
                datas.setProgramsNightSecondPart(DatasTv.withVideo(optionalResponse));
                onPartLoaded(generation, datas);
            }
        });

        Parser.getNewsVideoOnlyTv(new GsonRequest.Listener<News[]>() {
            @Override
            public void onResponse(News[] response, boolean fromCache) {
                datas.setNewsVideo(response);
                onPartLoaded(generation, datas);
            }
        }, new GsonRequest.ErrorListener<News[]>() {
            @Override
            public void onErrorResponse(VolleyError error, News[] optionalResponse) {
                datas.setNewsVideo(optionalResponse);
                onPartLoaded(generation, datas);
            }
        });
    }

    private void onPartLoaded(int generation, DatasTv datas) {
        // An answer to an older load, or after a reset, is ignored.
        if (generation != mGeneration || --mPending > 0) {
            return;
        }
        mDatas = datas;
        if (isStarted()) {
            deliverResult(datas);
        }
    }

    @Override
    protected void onReset() {
        mGeneration++;
        mDatas = null;
    }
}
