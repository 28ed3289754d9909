/*
 * Builds a Leanback rows screen from DatasTv data fetched by a loader, with up to three rows:
 * first-part programs, second-part programs and news videos. The host activity must implement
 * SecondHalfFragmentListener, which attach enforces with a cast. Once loading ends, onLoadFinished
 * builds a new rows adapter, fits the click and selection listeners and installs it. Clicks and
 * selections of non-null items are then passed to the host, the selection together with its card
 * view.
 */
package com.velnemex.tele.androidtv.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

import androidx.leanback.app.RowsFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.velnemex.tele.R;
import com.velnemex.tele.androidtv.datas.DatasTv;
import com.velnemex.tele.androidtv.datas.DatasTvLoader;
import com.velnemex.tele.androidtv.presenter.BaseTvCardView;
import com.velnemex.tele.androidtv.presenter.NewsPresenter;
import com.velnemex.tele.androidtv.presenter.ProgramPresenter;
import com.velnemex.tele.model.news.News;
import com.velnemex.tele.model.programs.Program;
import com.velnemex.tele.utils.MyLog;

public class SecondHalfFragment extends RowsFragment
        implements LoaderManager.LoaderCallbacks<DatasTv> {

    /**
     * Clicked items are Program or News objects as added by onLoadFinished; the selection also
     * hands over the card view that shows the item.
     */
    public interface SecondHalfFragmentListener {
        void onItemClicked(Object item);
        void onItemSelected(Object item, BaseTvCardView cardView);
    }

    private ArrayObjectAdapter mRowsAdapter;
    private SecondHalfFragmentListener mCallback;
    private Context mContext;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;

        // This makes sure that the container activity has implemented
        // the SecondHalfFragmentListener interface. If not, it throws an exception
        try {
            // On newer platforms the base onAttach(Context) also calls the Activity overload
            // below, so this cast may run twice with the same result.
            mCallback = (SecondHalfFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement SecondHalfFragmentListener");
        }
    }

    /**
     * Kept for older platforms that only call onAttach(Activity); it does the same assignments and
     * check as the Context overload.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mContext = activity;

        // This makes sure that the container activity has implemented
        // the SecondHalfFragmentListener interface. If not, it throws an exception
        try {
            mCallback = (SecondHalfFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SecondHalfFragmentListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Prepare the loader.  Either re-connect with an existing one or start a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<DatasTv> onCreateLoader(int id, Bundle args) {
        return new DatasTvLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<DatasTv> loader, DatasTv data) {

        // A new adapter is built on each load, so a reload replaces all rows instead of adding to
        // them.
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

        //
        // Rows Definitions
        //

        // 1st part programs
        ArrayObjectAdapter rowAdapterProgramR1 = new ArrayObjectAdapter(new ProgramPresenter());
        HeaderItem headerItemProgramR1 = new HeaderItem(0, getString(R.string.tv_1st_part));
        Program[] programsR1 = data.getProgramsNightFirstPart();
        MyLog.d("TV Size - NewsVideo : " + programsR1.length);
        // A row is added only when its array has items, so empty categories leave no header; every
        // header uses id 0.
        if (programsR1.length > 0) {
            for(int i = 0; i < programsR1.length; i++) {
                rowAdapterProgramR1.add(programsR1[i]);
            }
            mRowsAdapter.add(new ListRow(headerItemProgramR1, rowAdapterProgramR1));
        }

        // 2nd part programs
        ArrayObjectAdapter rowAdapterProgramR2 = new ArrayObjectAdapter(new ProgramPresenter());
        HeaderItem headerItemProgramR2 = new HeaderItem(0, getString(R.string.tv_2nd_part));
        Program[] programsR2 = data.getProgramsNightSecondPart();
        MyLog.d("TV Size - NewsVideo : " + programsR2.length);
        if (programsR2.length > 0) {
            for(int i = 0; i < programsR2.length; i++) {
                rowAdapterProgramR2.add(programsR2[i]);
            }
            mRowsAdapter.add(new ListRow(headerItemProgramR2, rowAdapterProgramR2));
        }

        // News videos
        ArrayObjectAdapter rowAdapterNewsVideo = new ArrayObjectAdapter(new NewsPresenter());
        HeaderItem headerItemNewsVideo = new HeaderItem(0, getString(R.string.tv_news_videos));
        News[] newsVideo = data.getNewsVideo();
        MyLog.d("TV Size - NewsVideo : " + newsVideo.length);
        if (newsVideo.length > 0) {
            for(int i = 0; i < newsVideo.length; i++) {
                rowAdapterNewsVideo.add(newsVideo[i]);
            }
            mRowsAdapter.add(new ListRow(headerItemNewsVideo, rowAdapterNewsVideo));
        }

        // Listeners are fitted before the adapter is set, so the first selection made by the new
        // rows already reaches the host.
        setupEventListeners();
        setAdapter(mRowsAdapter);
    }

    @Override
    public void onLoaderReset(Loader<DatasTv> loader) {
        mRowsAdapter.clear();
    }

    private void setupEventListeners() {
        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
    }

    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item != null) {
                mCallback.onItemClicked(item);
            }
        }
    }

    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item != null) {
                // The cast assumes each presenter's view holder holds a BaseTvCardView; a
                // different view type would throw ClassCastException here.
                mCallback.onItemSelected(item,(BaseTvCardView)itemViewHolder.view);
            }
        }
    }
}
