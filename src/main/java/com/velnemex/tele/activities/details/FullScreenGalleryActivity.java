/*
 * Shows a list of gallery photos full screen in a pager, with a caption bar reading "n/total -
 * caption" for the visible photo. newIntent packs the list and start index into the intent, and
 * onCreate unwraps them and builds the pager. Every page selection goes through onRefreshPage,
 * which keeps mCurrentPosition and the caption in step. Tapping an image fades the caption bar out
 * or back in, and the share button sends the current photo's caption and URL. Each page is a
 * FullScreenPictureFragment that receives the whole list plus its own index.
 */
package com.velnemex.tele.activities.details;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velnemex.tele.R;
import com.velnemex.tele.activities.base.BaseTransparentStatusBarActivity;
import com.velnemex.tele.fragments.gallery.FullScreenPictureFragment;
import com.velnemex.tele.fragments.gallery.OnImageClickedListener;
import com.velnemex.tele.model.PhotoForGallery;
import com.velnemex.tele.utils.Utils;
import com.velnemex.tele.utils.animations.DepthPageTransformer;
import com.victor.loading.rotate.RotateLoading;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import org.parceler.Parcels;

public class FullScreenGalleryActivity extends BaseTransparentStatusBarActivity implements OnImageClickedListener, View.OnClickListener {


    /**
     * Extra keys written by newIntent and read back in onCreate.
     */
    public static final String ARGUMENT_PHOTOS = "photos";
    public static final String ARGUMENT_POSITION = "position";
    private ArrayList<PhotoForGallery> mPhotos;
    private int mCurrentPosition;
    private ViewPager mPager;
    private TextView mCaption;
    private View mCaptionWrapper;
    private RotateLoading mProgress;
    private View mShareButton;

    /**
     * The array is copied into an ArrayList so Parceler can wrap it for the bundle; startPosition
     * is the page shown first.
     */
    public static Intent newIntent(Context context, PhotoForGallery[] photos, int startPosition) {
        Intent i = new Intent(context, FullScreenGalleryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(ARGUMENT_POSITION, startPosition);
        bundle.putParcelable(ARGUMENT_PHOTOS,
                Parcels.wrap(new ArrayList<>(Arrays.asList(photos))));
        i.putExtras(bundle);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_gallery);
        Intent intent = getIntent();
        mPhotos = Parcels.unwrap(intent.getParcelableExtra(ARGUMENT_PHOTOS));
        mCurrentPosition = intent.getIntExtra(ARGUMENT_POSITION, 0);
        mPager = findViewById(R.id.fullscreen_pager);
        mCaption = findViewById(R.id.caption);
        mCaptionWrapper = findViewById(R.id.caption_wrapper);
        mProgress = findViewById(R.id.progress);
        mShareButton = findViewById(R.id.share);
        mPager.setAdapter(new SlideShowPagerAdapter());
        // The position is set before the listener is added, so this first jump never reaches
        // onPageSelected; the onRefreshPage call at the end of onCreate fills the caption for it
        // instead.
        mPager.setCurrentItem(mCurrentPosition);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                onRefreshPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mPager.setPageTransformer(true, new DepthPageTransformer());
        mProgress.start();
        mShareButton.setOnClickListener(this);
        onRefreshPage(mCurrentPosition);
    }

    private void onRefreshPage(int position) {
        mCurrentPosition = position;
        // The counter is 1-based: at position 2 of 5 photos, prepend is "3/5" and the text becomes
        // "3/5 - " followed by the caption, whose HTML markup Utils.fromHtml converts.
        String prepend = mCurrentPosition + 1 + "/" + mPhotos.size();
        Spanned ch = Utils.fromHtml(prepend + " - " + mPhotos.get(position).getCaption());
        Spannable spannable = new SpannableString(ch);
        CalligraphyTypefaceSpan span = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/Roboto-Bold.ttf"));
        // The bold span covers only the first prepend.length() characters, so in that example just
        // "3/5" is bold.
        spannable.setSpan(span, 0, prepend.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mCaption.setText(spannable);
    }


    @Override
    public void onImageClicked() {
        // isShown also checks ancestors, so it is false once the wrapper is GONE; this makes each
        // tap toggle between the two animations.
        if (mCaption.isShown()) {
            final AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            // fillAfter keeps the faded-out alpha until the end callback hides the wrapper, so the
            // bar does not flash back to full opacity.
            anim.setFillAfter(true);
            anim.setDuration(300);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mCaptionWrapper.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mCaptionWrapper.startAnimation(anim);
        } else {
            final AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setFillAfter(true);
            anim.setDuration(300);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The wrapper is made visible at the start; a fade-in on a GONE view would
                    // show nothing.
                    mCaptionWrapper.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mCaptionWrapper.startAnimation(anim);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.share) {
            onClickShare();
        }
    }

    private void onClickShare() {
        // The caption is passed alone as the first argument and again, followed by a blank line
        // and the photo URL, as the second.
        Utils.shareContent(mPhotos.get(mCurrentPosition).getCaption(), mPhotos.get(mCurrentPosition).getCaption() + "\n\n" + mPhotos.get(mCurrentPosition).getURL(), this);
    }

    /**
     * Extends the legacy FragmentStatePagerAdapter, so pages are android.app.Fragment instances
     * held by the framework FragmentManager.
     */
    class SlideShowPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Weak references to page fragments keyed by position, filled in instantiateItem and
         * removed in destroyItem. Null is returned for a missing entry or a collected fragment.
         */
        private SparseArray<WeakReference<Fragment>> mPageReferenceMap = new SparseArray<>();

        public SlideShowPagerAdapter() {
            super(FullScreenGalleryActivity.this.getFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // getItem creates nothing: it returns the fragment that instantiateItem stored just
            // before calling super.
            return getFragment(position);
        }

        public Fragment getFragment(int position) {
            Fragment fragment = null;
            WeakReference<Fragment> weakReference = mPageReferenceMap.get(position);
            if (weakReference != null)
                fragment = weakReference.get();
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            mPageReferenceMap.remove(position);
        }

        @Override
        public int getCount() {
            return FullScreenGalleryActivity.this.mPhotos.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Bundle args = new Bundle();
            args.putInt("position", position);
            args.putParcelable("photos", Parcels.wrap(mPhotos));
            FullScreenPictureFragment fragment = new FullScreenPictureFragment();
            fragment.setArguments(args);
            mPageReferenceMap.put(position, new WeakReference<Fragment>(fragment));
            // The map entry must exist before this call, because the base implementation asks
            // getItem for a fragment when it has none for this position.
            return super.instantiateItem(container, position);
        }


        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page whenever the adapter
            // reports a data change.
            return POSITION_NONE;
        }
    }
}
