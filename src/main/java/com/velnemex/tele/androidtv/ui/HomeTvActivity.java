/*
 * TV home screen that listens to SecondHalfFragment. A selection shows the item's title in the
 * header TextView. A click looks up which of DatasTv's three lists holds the item and starts
 * PlaybackTvActivity with a numeric TYPE and the item wrapped by Parceler under the matching key.
 */
package com.velnemex.tele.androidtv.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.velnemex.tele.R;
import com.velnemex.tele.androidtv.datas.DatasTv;
import com.velnemex.tele.androidtv.presenter.BaseTvCardView;
import com.velnemex.tele.model.news.News;
import com.velnemex.tele.model.programs.Program;

import java.util.Arrays;

import org.parceler.Parcels;

/**
 * TV home: the rows of SecondHalfFragment under the title of the selected item. A click plays the
 * item in PlaybackTvActivity, with the type of the list that holds it.
 */
public class HomeTvActivity extends Activity implements SecondHalfFragment.SecondHalfFragmentListener {

    private static final String LOG_TAG = HomeTvActivity.class.getSimpleName();

    private TextView mSelectedTitle;

    public static Intent newIntent(Context context) {
        return new Intent(context, HomeTvActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_tv);
        // Found after setContentView, and needed before any onItemSelected call.
        mSelectedTitle = findViewById(R.id.tv_selected_title);
    }

    @Override
    public void onItemClicked(Object item) {
        DatasTv datas = DatasTv.getInstance();
        Intent intent = new Intent(this, PlaybackTvActivity.class);
        // The lists are checked in this order and the first match wins, using equals. TYPE and key
        // go together: 0 with PROGRAMS_FIRST_PART, 1 with PROGRAMS_SECOND_PART, 2 with NEWS_VIDEO.
        if (Arrays.asList(datas.getProgramsNightFirstPart()).contains(item)) {
            intent.putExtra(PlaybackTvActivity.TYPE, 0);
            intent.putExtra(PlaybackTvActivity.PROGRAMS_FIRST_PART, Parcels.wrap(item));
        } else if (Arrays.asList(datas.getProgramsNightSecondPart()).contains(item)) {
            intent.putExtra(PlaybackTvActivity.TYPE, 1);
            intent.putExtra(PlaybackTvActivity.PROGRAMS_SECOND_PART, Parcels.wrap(item));
        } else if (Arrays.asList(datas.getNewsVideo()).contains(item)) {
            intent.putExtra(PlaybackTvActivity.TYPE, 2);
            intent.putExtra(PlaybackTvActivity.NEWS_VIDEO, Parcels.wrap(item));
        } else {
            // An item in none of the three lists starts nothing.
            return;
        }
        startActivity(intent);
    }

    @Override
    public void onItemSelected(Object item, BaseTvCardView cardView) {
        // Items that are neither Program nor News leave the previous title in place.
        if (item instanceof Program) {
            mSelectedTitle.setText(((Program) item).title);
        } else if (item instanceof News) {
            mSelectedTitle.setText(((News) item).title);
        }
    }
}
