/*
 * Shows the full detail screen for one TV program and lets the user act on it: open replays, share
 * it by email, set or cancel a start alarm, and add it to or remove it from their replays. The
 * program and three mode flags come in through the intent extras built by newIntent, or from saved
 * state. They are restored by setProgram. Each paint method then fills one part of the layout from
 * mProgram, and every paint decision depends on the same replay-mode rule. Actions that need an
 * account either run at once or first send the user to sign in, then resume the action.
 */
package com.velnemex.tele.activities.details.program;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.velnemex.tele.R;
import com.velnemex.tele.activities.account.AccountActivity;
import com.velnemex.tele.activities.base.BaseNoActionBarActivity;
import com.velnemex.tele.activities.details.FullScreenGalleryActivity;
import com.velnemex.tele.application.App;
import com.velnemex.tele.application.Constant;
import com.velnemex.tele.application.HomeConfiguration;
import com.velnemex.tele.dialogs.AccountDialog;
import com.velnemex.tele.fragments.account.BaseAccountFragment;
import com.velnemex.tele.io.Datas;
import com.velnemex.tele.managers.AccountManager;
import com.velnemex.tele.managers.ad.banner.BannerView;
import com.velnemex.tele.model.AlarmProgram;
import com.velnemex.tele.model.programs.Program;
import com.velnemex.tele.services.NotificationService;
import com.velnemex.tele.stats.StatEvent;
import com.velnemex.tele.stats.TagManager;
import com.velnemex.tele.utils.DateUtils;
import com.velnemex.tele.utils.ImageUtils;
import com.velnemex.tele.utils.MyLog;
import com.velnemex.tele.utils.UITools;
import com.velnemex.tele.utils.Utils;
import com.velnemex.tele.utils.billing.BillingManager;
import com.velnemex.tele.views.ProgramTimeView;
import com.velnemex.tele.views.dialog.SelectReplayDialog;
import com.velnemex.tele.views.linkedPrograms.LinkedProgramsView;
import com.velnemex.tele.views.pub.DetailPubFooter;
import com.google.android.material.appbar.AppBarLayout;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.util.Calendar;

import org.parceler.Parcels;

/**
 * Phone detail screen for programs without video; newIntent may instead route to the tablet or
 * video variants. Subclasses can swap the layout through getLayoutId and reuse the painting steps.
 */
public class ProgramDetailActivity extends BaseNoActionBarActivity implements OnClickListener {

    private final static String LOG_TAG = ProgramDetailActivity.class.getSimpleName();

    private final static String ARG_PROGRAM = "program";
    private final static String ARG_PACKAGE_ID = "package_id";
    private final static String ARG_FORCE_REPLAY_MODE = "force_replay_mode";
    private final static String ARG_FORCE_NORMAL_MODE = "force_normal_mode";
    private final static String ARG_FROM_GRID = "from_grid";

    public final static int REQUEST_CODE = 1001;

    // Global stuff
    private boolean mFromGrid;
    /**
     * The program being shown. It is set by setProgram before any painting and cleared in
     * onDestroy. Every paint and action method reads from it.
     */
    protected Program mProgram;

    // Main header
    private ImageView mRate;
    protected ImageView mImage;
    private TextView mTitle;
    private TextView mSubtitle;
    private TextView mCategoryAndDuration;
    private ProgramTimeView mTime;
    private ImageView mLogo;
    private View mReplay;
    private View mReview;

    // Review
    private TextView mReviewContent;

    // Content
    private TextView mIntro;
    private TextView mContent;
    private View mContentWrapper;
    private View mButtonReplay;
    private View mButtonShare;
    private View mButtonAlarm;
    private ImageView mButtonAddToReplay;
    /**
     * When true, replay mode is shown whatever the home configuration says; see
     * shouldDisplayReplayMode.
     */
    private boolean mForceReplayMode;

    // Photo gallery
    private View mImagesGallery;
    private ViewGroup mImagesGalleryThmbsWrapper;

    // Casting
    private ViewGroup mCasting;

    // Icons
    private View mIconHD;
    private View mIconInedit;
    private View mIconAccesible;
    private ImageView mIconParentalAdvise;

    protected AppBarLayout mAppBarLayout;
    private BannerView mBanner;
    private DetailPubFooter mPubFooter;
    /**
     * When true, the home configuration's replay mode is ignored, unless mForceReplayMode is also
     * set.
     */
    private boolean mForceNormalMode;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These four keys are the ones setProgram reads back, so a recreated activity shows the
        // same program in the same mode.
        outState.putParcelable(ARG_PROGRAM, Parcels.wrap(mProgram));
        outState.putBoolean(ARG_FORCE_REPLAY_MODE, mForceReplayMode);
        outState.putBoolean(ARG_FORCE_NORMAL_MODE, mForceNormalMode);
        outState.putBoolean(ARG_FROM_GRID, mFromGrid);
    }

    /**
     * Picks the target screen from two tests: the device type and whether the program has video.
     * Tablet with video opens TabletProgramDetailVideoActivity; a phone without video opens this
     * class. The program and all three flags are packed under the same keys that setProgram reads.
     * The program is wrapped with Parcels so it can travel in the Bundle.
     */
    public static Intent newIntent(Context context, Program program, boolean forceReplayMode, boolean forceNormalMode, boolean fromGrid) {
        Intent intent = null;
        if (Constant.IS_TABLET) {
            if (program.hasVideo()) {
                intent = new Intent(context, TabletProgramDetailVideoActivity.class);
            } else {
                intent = new Intent(context, TabletProgramDetailActivity.class);
            }
        } else {
            if (program.hasVideo()) {
                intent = new Intent(context, ProgramDetailVideoActivity.class);
            } else {
                intent = new Intent(context, ProgramDetailActivity.class);
            }
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_PROGRAM, Parcels.wrap(program));
        bundle.putBoolean(ARG_FORCE_REPLAY_MODE, forceReplayMode);
        bundle.putBoolean(ARG_FORCE_NORMAL_MODE, forceNormalMode);
        bundle.putBoolean(ARG_FROM_GRID, fromGrid);
        intent.putExtras(bundle);

        return intent;
    }

    /**
     * Plain entry point: normal mode rules, not from the grid.
     */
    public static Intent newIntent(Context context, Program program) {
        return newIntent(context, program, false);
    }

    /**
     * Leaves both force flags false, so the home configuration alone decides replay mode.
     */
    public static Intent newIntent(Context context, Program program, boolean fromGrid) {
        return newIntent(context, program, false, false, fromGrid);
    }

    /**
     * Forces normal mode but never replay mode.
     */
    public static Intent newIntent(Context context, Program program, boolean forceNormalMode, boolean fromGrid) {
        return newIntent(context, program, false, forceNormalMode, fromGrid);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run first: setOrientation reads mFromGrid, and every paint step reads mProgram.
        setProgram(savedInstanceState);
        // we locked the orientation depend on the activity we come from
        setOrientation();

        // The layout must be set before configureActionBar and initializeViews look up views in
        // it. The action bar comes first so the toolbar buttons it inflates are in place before
        // listeners are attached.
        setContentView(getLayoutId());
        configureActionBar();
        initializeViews();
        paintViews();
    }

    protected void setOrientation() {
        // Landscape when opened from the grid, portrait otherwise; both follow the sensor within
        // that orientation.
        setRequestedOrientation(mFromGrid ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only on creation, so a screen event is sent and the banner is
        // refreshed each time the screen comes back to the foreground.
        sendTag();

        refreshBanner();
    }

    private void sendTag() {
        TagManager.send(this, StatEvent.getScreenEvent("detail"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Reuses this instance for another program. The new extras are passed in as if they were
        // saved state, which works because the keys are the same. Every step of onCreate except
        // setContentView is then redone. The toolbar is expanded and the scroll view is reset to
        // the top so the new program starts at its header.
        setProgram(intent.getExtras());
        setOrientation();
        configureActionBar();
        initializeViews();
        paintViews();
        expandToolbar();
        findViewById(R.id.detail_scrollview).scrollTo(0, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Halts ad loading while the screen is not visible.
        if (mPubFooter != null)
            mPubFooter.stopLoadingPub();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPubFooter != null) mPubFooter.onDestroy();
        mProgram = null;
    }

    private void refreshPubFooter(int delayMillis) {
        // The Handler is created on the main thread, so paintPubFooter runs there after the delay,
        // once the rest of the screen has been painted.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                paintPubFooter();
            }
        }, delayMillis);
    }

    private boolean shouldDisplayReplayMode() {
        // Evaluates as (home replay mode AND NOT forced normal) OR forced replay. Example: home in
        // replay, forceNormal true, forceReplay false gives false; forceReplay true gives true in
        // every case.
        return (HomeConfiguration.get().isInReplayMode() && !mForceNormalMode || mForceReplayMode);
    }

    protected void initializeViews() {
        mImage = findViewById(R.id.program_image);
        mLogo = findViewById(R.id.program_logo);
        mReplay = findViewById(R.id.program_replay);
        mTime = findViewById(R.id.program_time);
        mTitle = findViewById(R.id.program_title);
        mRate = findViewById(R.id.program_rate);
        mSubtitle = findViewById(R.id.program_subtitle);
        mCategoryAndDuration = findViewById(R.id.program_category_and_duration);
        mReview = findViewById(R.id.program_review_container);
        mReviewContent = findViewById(R.id.program_review_description);
        mIntro = findViewById(R.id.program_intro);
        mContent = findViewById(R.id.program_content);
        mContentWrapper = findViewById(R.id.program_content_wrapper);
        mButtonReplay = findViewById(R.id.program_header_replay);
        mButtonShare = findViewById(R.id.program_header_share);
        mButtonAlarm = findViewById(R.id.program_header_alarm);
        mButtonAddToReplay = findViewById(R.id.program_header_add_to_replay);
        mAppBarLayout = findViewById(R.id.app_bar);
        mImagesGallery = findViewById(R.id.program_photo_gallery);
        mImagesGalleryThmbsWrapper = findViewById(R.id.program_photo_gallery_thmb_wrapper);
        mCasting = findViewById(R.id.program_casting);
        mIconHD = findViewById(R.id.program_icon_hd);
        mIconInedit = findViewById(R.id.program_icon_inedit);
        mIconAccesible = findViewById(R.id.program_icon_accesible);
        mIconParentalAdvise = findViewById(R.id.program_icon_age);
        mBanner = findViewById(R.id.program_banner);
        mPubFooter = findViewById(R.id.detail_pub_footer);

        // All action buttons share this activity's onClick, which dispatches on the view id.
        mButtonReplay.setOnClickListener(this);
        mButtonShare.setOnClickListener(this);
        mButtonAlarm.setOnClickListener(this);
        mButtonAddToReplay.setOnClickListener(this);
        mReplay.setOnClickListener(this);
    }

    /**
     * Each call rebuilds the screen from mProgram, so onNewIntent can call it again for another
     * program. The ad footer is painted 500 ms later.
     */
    protected void paintViews() {
        paintRating();
        paintContent();
        paintCasting();
        paintLinkedPrograms();
        paintNavigationButtons();
        paintPhotos();
        paintMainHeader();
        paintSecondaryHeader();
        refreshPubFooter(500);
    }

    private void paintNavigationButtons() {
        // The replay and add-to-replay buttons appear only in replay mode.
        mButtonReplay.setVisibility(shouldDisplayReplayMode() ? View.VISIBLE : View.GONE);
        mButtonAddToReplay.setVisibility(shouldDisplayReplayMode() ? View.VISIBLE : View.GONE);

        changeAddToReplayButtonState();

        // The alarm is offered only outside replay mode and only when the program starts more than
        // 10 minutes from now. Example: now 20:00 gives a threshold of 20:10. A 20:05 start hides
        // the button; a 20:30 start shows it.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 10);
        mButtonAlarm.setVisibility(shouldDisplayReplayMode() || !mProgram.start_at.after(calendar.getTime()) ? View.GONE : View.VISIBLE);
        // The button's selected state mirrors whether an alarm already exists, and onClickAlarm
        // reads that state to choose between cancelling and scheduling.
        changeAlarmButtonState();
    }

    protected void paintMainHeader() {
        paintHeaderPhoto();
    }

    protected void paintHeaderPhoto() {
        // The header image appears only when the program has photos. Tapping it opens the gallery
        // at the first photo.
        if (!Utils.isListEmpty(mProgram.photos)) {
            mImage.setVisibility(View.VISIBLE);
            ImageUtils.loadImage(this, ImageUtils.getImageUrlForProgram(mProgram.getPhotoDetail()), mImage, R.drawable.img_not_found_light, null);
            mImage.setOnClickListener(this);
        } else {
            mImage.setVisibility(View.GONE);
            mImage.setOnClickListener(null);
        }
    }

    protected void paintSecondaryHeader() {
        paintTitle();

        // With categories "Drama" and release year "2010", the first format argument becomes
        // "Drama - 2010". With no year it is just "Drama". The duration fills the second argument.
        mCategoryAndDuration.setText(String.format(getString(R.string.program_category_and_duration),
                mProgram.getCategories() + (Utils.isEmptyString(mProgram.release_year) ? "" : " - " + mProgram.release_year),
                mProgram.getDurationFormatted()));

        // The channel logo is loaded by the channel's id with placeholder 0.
        ImageUtils.loadImage(this, ImageUtils.getImageUrlForChannelLogo(mProgram.channel.third_part_id), mLogo, 0, null);

        // The time view is told whether replay mode applies, so it can show the times differently.
        mTime.setTime(mProgram.start_at, mProgram.ending_at, shouldDisplayReplayMode());

        paintIcons();
    }

    private void paintIcons() {
        // Each flag on the program toggles its own icon independently.
        mIconHD.setVisibility(mProgram.hd ? View.VISIBLE : View.GONE);

        mIconInedit.setVisibility(mProgram.unseen ? View.VISIBLE : View.GONE);

        mIconAccesible.setVisibility(mProgram.stm ? View.VISIBLE : View.GONE);
        if (mProgram.isForEverybody()) {
            //Pas de picto si 'tous publics'
            mIconParentalAdvise.setVisibility(View.GONE);
        } else {
            mIconParentalAdvise.setVisibility(View.VISIBLE);
            int drawableResId;
            // Only the codes "10", "12", "16" and "18" map to a pictogram. Any other code gives
            // resource id 0 while the icon stays visible.
            switch (mProgram.csa) {
                case "10":
                    drawableResId = R.drawable.picto_10ans;
                    break;
                case "12":
                    drawableResId = R.drawable.picto_12ans;
                    break;
                case "16":
                    drawableResId = R.drawable.picto_16ans;
                    break;
                case "18":
                    drawableResId = R.drawable.picto_18ans;
                    break;
                default:
                    drawableResId = 0;
            }
            mIconParentalAdvise.setImageResource(drawableResId);
        }
    }

    private void paintTitle() {
        String main = mProgram.title;
        // The season and episode part always starts with a space, so it is set apart from the
        // title in the combined text.
        String second = " " + mProgram.getSeasonAndEpisode();

        // Gerer la font en calligraphy
        SpannableString spannable = new SpannableString(main + second);
        // The light typeface covers only the season/episode part. Example: title "Show" and "
        // S1E2" span characters 4 to 9, leaving "Show" in the view's default font.
        spannable.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/Roboto-Light.ttf")), main.length(), main.length() + second.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTitle.setText(spannable);

        // display the subtitle
        if (Utils.isEmptyString(mProgram.subtitle)) {
            mSubtitle.setVisibility(View.GONE);
        } else {
            mSubtitle.setVisibility(View.VISIBLE);
            mSubtitle.setText(mProgram.subtitle);
        }

    }

    private void paintContent() {
        // The replay entry in the content area follows the same replay-mode rule as the header
        // buttons.
        mReplay.setVisibility(shouldDisplayReplayMode() ? View.VISIBLE : View.GONE);

        // Intro
        if (mProgram.intro == null || mProgram.intro.length() == 0) {
            mIntro.setVisibility(View.GONE);
        } else {
            mIntro.setVisibility(View.VISIBLE);
            mIntro.setText(mProgram.intro);
        }
        // Content

        mContentWrapper.setVisibility(mProgram.summary == null || mProgram.summary.length() == 0 ? View.GONE : View.VISIBLE);

        mContent.setText(mProgram.summary);
    }

    private void paintLinkedPrograms() {
        LinkedProgramsView linkedProgramView = findViewById(R.id.program_linked_programs);
        // Related programs are not loaded in replay mode. Otherwise the view is told whether the
        // screen came from the grid before it loads programs related to mProgram.
        if (shouldDisplayReplayMode()) {
            linkedProgramView.setVisibility(View.GONE);
        } else {
            linkedProgramView.setFromGrid(mFromGrid);
            linkedProgramView.loadRelatedPrograms(mProgram);
        }
    }

    private void paintCasting() {
        // hide the casting when there is nobody to list
        if (!Utils.isListEmpty(mProgram.people)) {
            // Every entry is prefixed with ", " and the first two characters are cut at the end.
            // Example: two people, one with role "Host", give ", A B (Host), C D", shown as "A B
            // (Host), C D". The name is trimmed, so a missing first or last name leaves no stray
            // space.
            StringBuilder castingLine = new StringBuilder();
            for (int i = 0; i < mProgram.people.length; i++) {
                castingLine.append(", " + (mProgram.people[i].getFirstname() + " " + mProgram.people[i].getLastname()).trim());
                if (!Utils.isEmptyString(mProgram.people[i].role)) {
                    castingLine.append(" (" + mProgram.people[i].role + ")");
                }

            }
            ((TextView) findViewById(R.id.program_casting_line_title)).setText(castingLine.substring(2));
            mCasting.setVisibility(View.VISIBLE);

        } else {
            mCasting.setVisibility(View.GONE);
        }

    }

    private void paintRating() {
        int res = 0;
        // Only ratings 1 to 3 have a drawable. Any other value leaves res at 0, which hides the
        // rating.
        switch (mProgram.rating) {
            case 1:
                res = R.drawable.rate_1;
                break;
            case 2:
                res = R.drawable.rate_2;
                break;
            case 3:
                res = R.drawable.rate_3;
                break;
        }

        if (res == 0) {
            mRate.setVisibility(View.GONE);
        } else {
            mRate.setVisibility(View.VISIBLE);
            mRate.setImageResource(res);
        }

        // The review block is shown only when review text exists.
        if (mProgram.review == null || mProgram.review.length() <=0) {
            mReview.setVisibility(View.GONE);

        } else {
            mReview.setVisibility(View.VISIBLE);
            mReviewContent.setText(mProgram.review);
        }
    }

    private void paintPhotos() {
        // Old thumbnails are cleared first, so repainting for a new program in onNewIntent does
        // not pile new thumbnails onto the old ones.
        mImagesGalleryThmbsWrapper.removeAllViews();
        if (!Utils.isListEmpty(mProgram.photos)) {
            mImagesGallery.setVisibility(View.VISIBLE);
            for (int i = 0; i < mProgram.photos.length; i++) {
                // Each thumbnail is a square of the dimen size with a 10 dp right margin, cropped
                // to fill.
                int size = getResources().getDimensionPixelSize(R.dimen.program_photo_thmb_size);
                ImageView imgv = new ImageView(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                lp.rightMargin = (int) UITools.convertDpToPixel(10f, this);
                imgv.setLayoutParams(lp);
                imgv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The photo index is stored as the view tag, so the shared click handler opens the
                // gallery at the tapped photo.
                imgv.setTag(Integer.valueOf(i));
                imgv.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onClickOpenGallery((Integer) v.getTag());
                    }
                });
                mImagesGalleryThmbsWrapper.addView(imgv);
                ImageUtils.loadImage(this, ImageUtils.getImageUrlForProgram(mProgram.photos[i].name), imgv, R.drawable.img_not_found_light, null);
            }
        } else {
            mImagesGallery.setVisibility(View.GONE);
        }
    }

    private void paintPubFooter() {
        if (mProgram == null) {
            MyLog.d("mProgram is null");
        }
        // Runs through the delayed post from refreshPubFooter, so it can run after the program was
        // cleared. Ads are loaded for a fixed page address.
        mPubFooter.loadAds("https://www.ecranplus.example");
    }

    private void refreshBanner() {
        // A purchase hides the banner; otherwise the banner is started on each onStart. The null
        // checks cover layouts without a banner view.
        if (BillingManager.getInstance().hasInAppPurchased()) {
            Log.d("Module Ogury", "pub off");
            if (null != mBanner) {
                mBanner.setVisibility(View.GONE);
            }
        } else {
            if (null != mBanner) {
                mBanner.start();
            }
        }
    }

    /**
     * Takes whichever bundle is given first: saved state on recreation, or new extras from
     * onNewIntent. Otherwise it falls back to the launching intent. With neither, the activity is
     * finished.
     */
    private void setProgram(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // restore state
            mProgram = Parcels.unwrap(savedInstanceState.getParcelable(ARG_PROGRAM));
            mForceReplayMode = savedInstanceState.getBoolean(ARG_FORCE_REPLAY_MODE);
            mForceNormalMode = savedInstanceState.getBoolean(ARG_FORCE_NORMAL_MODE);
            mFromGrid = savedInstanceState.getBoolean(ARG_FROM_GRID);
        } else if (getIntent().hasExtra(ARG_PROGRAM)) {
            mProgram = Parcels.unwrap(getIntent().getParcelableExtra(ARG_PROGRAM));
            mForceReplayMode = getIntent().getBooleanExtra(ARG_FORCE_REPLAY_MODE, false);
            mForceNormalMode = getIntent().getBooleanExtra(ARG_FORCE_NORMAL_MODE, false);
            mFromGrid = getIntent().getBooleanExtra(ARG_FROM_GRID, false);
        } else {
            // Error by default : without any program, the activity should not display...
            finish();
        }
    }

    private void configureActionBar() {
        // The toolbar's insets and padding are zeroed so the inflated header buttons run to its
        // edges.
        Toolbar activityToolBar = findViewById(R.id.toolbar);
        //Fix to remove padding around the toolbar's content
        activityToolBar.setContentInsetsAbsolute(0, 0);
        activityToolBar.setPadding(0, 0, 0, 0);
        //Add specific toolbar's buttons to display program landscape header
        // (once: onNewIntent calls this again for the next program)
        if (activityToolBar.findViewById(R.id.program_header_back) == null)
            activityToolBar.addView(getLayoutInflater().inflate(R.layout.include_program_detail_buttons, activityToolBar, false));
        // The back button is looked up in the activity after the toolbar layout has been added,
        // and its listener is set on every call.
        setSupportActionBar(activityToolBar);
        findViewById(R.id.program_header_back).setOnClickListener(this);

    }

    private void changeAlarmButtonState() {
        // An alarm counts as set when the app holds one under this program's id.
        mButtonAlarm.setSelected(App.getInstance().getAlarm(mProgram.third_part_id) != null);
    }

    private void changeAddToReplayButtonState() {
        // The filled favorite icon shows only for a signed-in user who has this program in their
        // replays. Signed-out users always see the empty icon.
        mButtonAddToReplay.setImageResource(AccountManager.getInstance().isConnected() && AccountManager.getInstance().isAddedToReplays(mProgram) ? R.drawable.btn_favorite_selected : R.drawable.btn_favorite);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the home item closes the screen, yet every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The user got connected in the account screen
        if (resultCode == AccountActivity.RESULT_CONNECTED) {
            if (requestCode == 9000) {
                alarm();
            } else if (requestCode == 9001) {
                addToReplay();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.program_header_replay:
            case R.id.program_replay:
                onClickReplay();
                break;
            case R.id.program_header_share:
                onClickShare();
                break;
            case R.id.program_header_alarm:
                onClickAlarm();
                break;
            case R.id.program_header_add_to_replay:
                onClickAddToReplay();
                break;
            case R.id.program_image:
                // Tapping the header image opens the gallery at position 0, the first photo.
                onClickOpenGallery(0); // open photo gallery
                break;
            case R.id.program_header_back:
                finish();
                break;
            default:
                break;
        }
    }

    private void onClickOpenGallery(int selectedPosition) {
        // Opens the full-screen gallery with all the program's photos, starting at the given
        // index.
        startActivity(FullScreenGalleryActivity.newIntent(this, mProgram.photos, selectedPosition));
    }

    private void onClickReplay() {

        // Zero replays shows a message and one plays directly. More than one lets the user pick,
        // and the chosen index reads the same position in mProgram.replays as in the title list.
        String[] replayTitles = mProgram.getReplayTitles();
        if (replayTitles.length == 0) {
            Toast.makeText(this, R.string.replay_unavailable, Toast.LENGTH_LONG).show();
        } else if (replayTitles.length == 1) {
            startReplay(mProgram.replays[0].url);
        } else {
            SelectReplayDialog dialog = SelectReplayDialog.newDialog(replayTitles);
            dialog.setListener(new SelectReplayDialog.SelectReplayListener() {
                @Override
                public void onReplaySelected(int index) {
                    // A negative index means no choice was made, so nothing opens.
                    if (index >= 0) {
                        startReplay(mProgram.replays[index].url);
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "select_replay_dialog");
        }
    }

    private void startReplay(String url) {
        // Hands the URL to any app that can view it through an ACTION_VIEW intent.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private void onClickShare() {

        // The first line has the form "channel - date - title" and is repeated at the top of the
        // body.
        String title = mProgram.channel.label + " - " + DateUtils.getInstance().getDateParameter(mProgram.start_at) + " - " + mProgram.title;

        // The body is HTML-like text joined with <br/> tags: header, title, topic name, duration,
        // summary, then a fixed signature with a link.
        String content = title;
        content += "<br/><br/>"; //add title
        content += mProgram.title;
        content += "<br/>"; //add topic
        content += Datas.getInstance().getTopicById(mProgram.thematic_id).name;
        content += "<br/>"; //add duration;
        content += mProgram.getDurationFormatted();
        content += "<br/><br/>"; //add summary
        content += mProgram.summary;
        content += "<br/><br/>"; //add signature
        content += "Retrouvez l'intégralité des programmes TV sur l'application EcranPlus (avec le lien suivant: <a href=http://go.onelink.me/ONELINK_APP_ID?pid=partage_ecranplus&af_dp=ecranplus%3A%2F%2F%2F&af_web_dp=http%3A%2F%2Fwww.ecranplus.example%2F/>http://go.onelink.me/ONELINK_APP_ID?pid=partage_ecranplus&af_dp=ecranplus%3A%2F%2F%2F&af_web_dp=http%3A%2F%2Fwww.ecranplus.example%2F</a>)";
        // The subject comes from a string resource filled with the channel label and the program
        // title.
        String subject = String.format(getString(R.string.program_share_title), mProgram.channel.label, mProgram.title);
        Utils.shareEmail(subject, content, this);
    }

    private void onClickAlarm() {

        // A selected button means an alarm exists, so the tap cancels it. The state is refreshed
        // afterwards in both cases. If the alarm has vanished meanwhile, the refresh just
        // deselects the button.
        if (mButtonAlarm.isSelected()) {
            AlarmProgram alarmProgram = App.getInstance().getAlarm(mProgram.third_part_id);
            if (alarmProgram != null) {
                NotificationService.stopNotification(this, alarmProgram, true);
                Utils.showDialog(this, R.string.program_alarm_title, R.string.program_alarm_removed_text, R.string.dialog_ok, 0, null, null);

            }
            changeAlarmButtonState();
        } else if (AccountManager.getInstance().isConnected()) {
            alarm();
        } else {
            // Scheduling needs an account. Tablets sign in through a dialog whose callback
            // schedules right away. Phones open the account screen and resume in onActivityResult
            // under request code 9000.
            if (Constant.IS_TABLET) {
                AccountDialog.showDialog(getSupportFragmentManager(), new BaseAccountFragment.AccountConnectionListener() {

                    @Override
                    public void onConnection() {
                        alarm();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            } else {
                startActivityForResult(AccountActivity.newIntent(this, true), 9000);
            }
        }
    }

    private void alarm() {
        // A non-empty season and episode string is appended to the notification text after a
        // space; an empty one is left out.
        String season = mProgram.getSeasonAndEpisode();
        AlarmProgram alarmProgram = new AlarmProgram(mProgram.third_part_id,
                mProgram.title + (TextUtils.isEmpty(season) ? "" : " " + season),
                String.format(getString(R.string.program_alarm_notification_title), 10),
                String.format("%s://%s/%s/%s", getString(R.string.urlscheme), "prog",
                        Integer.toString(mProgram.package_id),
                        Integer.toString(mProgram.third_part_id)),
                DateUtils.getInstance().getDateForProgram(mProgram.start_at),
                mProgram.channel.third_part_id,
                String.valueOf(mProgram.channel.broadcast_channel_id));

        // The alarm is scheduled before the confirmation and the button refresh, so
        // changeAlarmButtonState finds it and marks the button selected.
        NotificationService.scheduleNotification(getBaseContext(), alarmProgram, true);

        Utils.showDialog(this, R.string.program_alarm_title, R.string.program_alarm_added_text, R.string.dialog_ok, 0, null, null);
        changeAlarmButtonState();
    }

    private void onClickAddToReplay() {
        // Same sign-in flow as the alarm. Tablets resume through the dialog callback; phones
        // resume in onActivityResult with request code 9001.
        if (AccountManager.getInstance().isConnected()) {
            addToReplay();
        } else {
            if (Constant.IS_TABLET) {
                AccountDialog.showDialog(getSupportFragmentManager(), new BaseAccountFragment.AccountConnectionListener() {

                    @Override
                    public void onConnection() {
                        addToReplay();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            } else {
                startActivityForResult(AccountActivity.newIntent(this, true), 9001);
            }
        }
    }

    private void addToReplay() {
        // Toggles membership: a program not yet in the replays is added, and one already there is
        // removed. Each branch shows its own confirmation, and the icon is refreshed afterwards.
        if (!AccountManager.getInstance().isAddedToReplays(mProgram)) {
            App.getInstance().addReplay(mProgram);
            Utils.showDialog(this, R.string.add_to_replay_title, R.string.add_to_replay, R.string.dialog_button_ok);
        } else {
            App.getInstance().removeReplay(mProgram);
            Utils.showDialog(this, R.string.add_to_replay_title, R.string.remove_from_replay, R.string.dialog_button_ok);
        }
        changeAddToReplayButtonState();
    }

    // Expands the Toolbar.
    public void expandToolbar() {
        // Puts the app bar back to offset 0, then feeds its behavior a one-pixel vertical
        // pre-scroll so the layout updates. Any failure, such as layout params that are not from a
        // CoordinatorLayout, is silently ignored.
        try {
            AppBarLayout appBarLayout = findViewById(R.id.app_bar);
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) layoutParams.getBehavior();
            if (behavior != null) {
                behavior.setTopAndBottomOffset(0);
                behavior.onNestedPreScroll((CoordinatorLayout) findViewById(R.id.program_detail), appBarLayout, null, 0, 1, new int[2]);
            }
        } catch (Exception e) {
            // do nothing..
        }
    }

    /**
     * Tints the first image button in the toolbar with the given color string. Color.parseColor
     * throws on a bad string, and that error is swallowed here like any other.
     */
    public void setBackArrowToColor(Toolbar toolbar, String color) {
        try {
            final ImageButton arrowButton = findArrowButton(toolbar);
            if (arrowButton != null) {
                arrowButton.setColorFilter(new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP));
            }
        } catch (Exception e) {
        }
    }

    private ImageButton findArrowButton(Toolbar toolbar) {
        // Only direct children are checked, and the first ImageButton found is returned; null when
        // there is none.
        for (int i = 0; i < toolbar.getChildCount(); ++i) {
            View view = toolbar.getChildAt(i);

            if (view instanceof ImageButton) {
                return (ImageButton) view;
            }
        }
        return null;
    }

    /**
     * Protected so a subclass can supply a different layout. It must still hold every view id that
     * initializeViews looks up.
     */
    protected int getLayoutId() {
        return R.layout.activity_program_detail;
    }
}
