/*
 * Shows news articles one per page in a pager backed by NewsPagerAdapter. setNews takes the list
 * from saved state, from the intent, or from the Datas singleton by category. If no list or valid
 * position results, the activity finishes without a layout. On each page change the fragment of
 * the page being left is stopped, and after 500 ms the page that is then current is refreshed.
 * Back presses and returns to the foreground are also forwarded to the current page's fragment.
 */
package com.velnemex.tele.activities.details.news;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.velnemex.tele.R;
import com.velnemex.tele.activities.base.BaseNoActionBarActivity;
import com.velnemex.tele.adapters.pagers.NewsPagerAdapter;
import com.velnemex.tele.application.Constant;
import com.velnemex.tele.fragments.details.news.NewsDetailFragment;
import com.velnemex.tele.io.Datas;
import com.velnemex.tele.model.news.News;
import com.velnemex.tele.stats.StatEvent;
import com.velnemex.tele.stats.TagManager;
import com.velnemex.tele.utils.Utils;
import com.velnemex.tele.utils.animations.DepthPageTransformer;
import com.velnemex.tele.views.NonSwipeableViewPager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.parceler.Parcels;

/**
 * Instanciate a {@link ViewPager} to navigate between news.
 */
public class NewsDetailActivity extends BaseNoActionBarActivity implements ViewPager.OnPageChangeListener {

    private final static String LOG_TAG = "NewsDetailActivity";
    /**
     * Sentinel value of mPosition that tells stopOldPage there is no earlier page to stop.
     */
    private static final int NO_PAGE_SELECTED = -1;
    private NewsPagerAdapter mAdapter;
    private ArrayList<News> mCurrentNewsList;
    private int mPosition = NO_PAGE_SELECTED;
    private String mCategory;
    private News mCurrentNewsItem;
    /**
     * Keys shared by both newIntent overloads, onSaveInstanceState and setNews.
     */
    private static final String ARG_NEWS_DETAIL = "news_detail";
    private static final String ARG_NEWS_CATEGORY = "news_category";
    private static final String ARG_NEWS_POSITION = "news_position";
    private NonSwipeableViewPager mPager;

    /**
     * Opens the article at position in the list held by Datas for category. On tablets the same
     * extras go to TabletNewsDetailActivity instead.
     */
    public static Intent newIntent(Context context, String category, int position) {
        Intent i;
        if(Constant.IS_TABLET){
            i = new Intent(context, TabletNewsDetailActivity.class);
        }else{
            i = new Intent(context, NewsDetailActivity.class);
        }
        Bundle bundle = new Bundle();
        bundle.putString(ARG_NEWS_CATEGORY, category);
        bundle.putInt(ARG_NEWS_POSITION, position);
        i.putExtras(bundle);
        return i;
    }

    /**
     * Opens a single article; setNews then builds a one-item list and forces position 0.
     */
    public static Intent newIntent(Context context, News item) {
        Intent i;
        if(Constant.IS_TABLET){
            i = new Intent(context, TabletNewsDetailActivity.class);
        }else{
            i = new Intent(context, NewsDetailActivity.class);
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_NEWS_DETAIL, Parcels.wrap(item));
        i.putExtras(bundle);
        return i;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only category and position are saved. On recreation setNews reloads the list from Datas
        // for that category, so the saved index must still fall inside that list or the activity
        // finishes.
        outState.putString(ARG_NEWS_CATEGORY, mCategory);
        outState.putInt(ARG_NEWS_POSITION, mPosition);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // setNews runs before setContentView, so a failed lookup finishes the activity without
        // inflating the layout, and mPager and mAdapter stay null.
        if (setNews(savedInstanceState, extras)) {
            setContentView(R.layout.activity_news_detail);
            mPager = findViewById(R.id.pager);
            mAdapter = new NewsPagerAdapter(getFragmentManager(), mCurrentNewsList);
            mPager.setAdapter(mAdapter);
            // This is set before the listener is added, so the initial page never reaches
            // onPageSelected; the refreshCurrentPage call below refreshes it instead.
            mPager.setCurrentItem(mPosition);
            mPager.addOnPageChangeListener(this);

            mPager.setPageTransformer(true, new DepthPageTransformer());

            refreshCurrentPage(500);
            // The analytics event is sent only here, for the article setNews resolved, and not
            // again on later page changes.
            sendTag();
        } else {
            finish();
        }
    }

    private void sendTag() {
        if (mCurrentNewsItem != null) {
            Date datePublished = mCurrentNewsItem.getDatePublished();

            // The publish date is formatted as eight digits (year, month, day) with no separators,
            // for dimension 8.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            String currentDateandTime = sdf.format(datePublished);
            // The dimension indexes are fixed slots: the author fills both 2 and 9, and 10 is
            // always the literal "Android".
            TagManager.send(this,
                    StatEvent.getScreenEvent("news")
                            .addDimension(1, String.valueOf(mCurrentNewsItem.published))
                            .addDimension(2, mCurrentNewsItem.author)
                            .addDimension(3, mCurrentNewsItem.rubric)
                            .addDimension(6, mCurrentNewsItem.type)
                            .addDimension(7, String.valueOf(mCurrentNewsItem.id))
                            .addDimension(8, currentDateandTime)
                            .addDimension(9, mCurrentNewsItem.author)
                            .addDimension(10, "Android")
                            .addDimension(11, mCurrentNewsItem.dimension11)
                            .addDimension(12, mCurrentNewsItem.title)
            );
        }
    }

    @Override
    public void onBackPressed() {
        // The current page's fragment gets the first chance: when its onBackPressed returns true,
        // the activity's default back handling is skipped.
        if(!mAdapter.getFragment(mPager.getCurrentItem()).onBackPressed()){
            super.onBackPressed();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changeColorStatusBar();
    }

    /**
     * This applies from API 21 only. The translucent-status flag must be cleared and system bar
     * backgrounds enabled for setStatusBarColor to take effect, and it runs again on each
     * configuration change.
     */
    public void changeColorStatusBar(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }
    }

    /**
     * Takes the toolbar from the given view rather than from the activity layout. It becomes the
     * action bar with an empty title and an up arrow, and that arrow is then tinted opaque white.
     */
    public void configureActionBar(View v) {
        Toolbar myToolbar = v.findViewById(R.id.toolbar);
        this.setSupportActionBar(myToolbar);
        this.getSupportActionBar().setTitle("");
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setBackArrowToColor(myToolbar, "#FFFFFFFF");
    }

    public void setBackArrowToColor(final Toolbar toolbar, String colorStr) {
        // Any exception, such as Color.parseColor rejecting a malformed string, is caught and the
        // arrow is left untinted.
        try {
            ImageButton navButtonView = findArrowButton(toolbar);
            if (navButtonView != null) {
                navButtonView.setColorFilter(new PorterDuffColorFilter(Color.parseColor(colorStr), PorterDuff.Mode.SRC_ATOP));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the first direct ImageButton child, taken to be the navigation button, or null when
     * the toolbar has none.
     */
    private ImageButton findArrowButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            final View childAt = toolbar.getChildAt(i);
            if (childAt instanceof ImageButton) {
                return (ImageButton) childAt;
            }
        }
        return null;
    }

    /**
     * Saved state takes priority over the intent extras for the category and position. A single
     * news item in the extras replaces the category list. Returns false when the category list is
     * empty or the position is past its end. Without a category extra, "app-mobile-home" is used.
     */
    private boolean setNews(Bundle savedInstanceState, Bundle extras) {
        if (savedInstanceState != null) {
            Log.d(LOG_TAG, "onCreate: savedInstateState not null");
            mCategory = savedInstanceState.getString(ARG_NEWS_CATEGORY);
            mPosition = savedInstanceState.getInt(ARG_NEWS_POSITION);
        } else if (extras != null) {
            Log.d(LOG_TAG, "onCreate: savedInstateState null, extras not null");
            mCategory = extras.getString(ARG_NEWS_CATEGORY, "app-mobile-home");
            mPosition = extras.getInt(ARG_NEWS_POSITION);
        }
        // The single news item is not in the saved state: it is read from the intent either way.
        News news = extras == null ? null : Parcels.unwrap(extras.getParcelable(ARG_NEWS_DETAIL));

        if (news != null) {
            mCurrentNewsItem = news;
            mCurrentNewsList = new ArrayList<>();
            mCurrentNewsList.add(mCurrentNewsItem);
            mPosition = 0;
        } else {
            ArrayList<News> newsList = Datas.getInstance().getNews(mCategory);
            if (Utils.isListEmpty(newsList) || mPosition >= newsList.size()) {
                return false;
            }
            mCurrentNewsItem = newsList.get(mPosition);
            mCurrentNewsList = newsList;
        }

        return true;
    }

    @Override
    public void onPageSelected(int position) {
        // This runs before mPosition is updated, because stopOldPage reads it to find the page
        // being left.
        stopOldPage();
        mPosition = position;
        refreshCurrentPage(500);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * The Handler posts to the calling thread's looper. When the delay ends, the pager is looked
     * up again and the page current at that moment is refreshed, so a second swipe within the
     * delay refreshes only the newer page.
     */
    private void refreshCurrentPage(int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewPager pager = findViewById(R.id.pager);
                NewsDetailFragment currentPage = (NewsDetailFragment) mAdapter.getItem(pager.getCurrentItem());
                if (currentPage != null) {
                    currentPage.refresh();
                }
            }
        }, delay);
    }

    private void stopOldPage() {
        if (mPosition != NO_PAGE_SELECTED) {
            ((NewsDetailFragment) mAdapter.getItem(mPosition)).stop();
        }
    }

    @Override
    public void onBecameForeground() {
        // pager is null when setNews failed and the layout was never set, and this check covers
        // that case.
        ViewPager pager = findViewById(R.id.pager);
        if (pager != null) {
            NewsDetailFragment currentPage = (NewsDetailFragment) mAdapter.getItem(pager.getCurrentItem());
            if (currentPage != null) {
                currentPage.onBecameForeground();
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }
}
