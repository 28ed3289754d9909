/*
 * One news page in NewsDetailActivity's pager. onCreateView reads the News, position and count set
 * by newInstance and fills the header, body, image, navigation buttons and comment count. The
 * activity calls refresh when the page becomes current and stop when it leaves, and comment
 * replies are applied only in between. The comments button opens DialogPostComment, and a
 * successful post reloads the list.
 */
package com.velnemex.tele.fragments.details.news;

import android.app.Fragment;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.velnemex.tele.R;
import com.velnemex.tele.activities.details.news.NewsDetailActivity;
import com.velnemex.tele.dialogs.DialogPostComment;
import com.velnemex.tele.io.Parser;
import com.velnemex.tele.model.news.Comment;
import com.velnemex.tele.model.news.News;
import com.velnemex.tele.utils.ImageUtils;
import com.velnemex.tele.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.parceler.Parcels;

/**
 * One news item of NewsDetailActivity's pager: title, date, author, picture and HTML body, the
 * buttons to the previous and next items, and its comments.
 */
public class NewsDetailFragment extends Fragment implements View.OnClickListener {

    private static final String LOG_TAG = "NewsDetailFragment";
    private static final String ARG_NEWS = "news";
    private static final String ARG_POSITION = "position";
    private static final String ARG_COUNT = "count";
    private static final String URL_COMMENT_LIST = "https://www.magazine.example/api/ezcomment/comment/list/%s";

    private News mNews;
    private int mPosition;
    /**
     * Starts empty, so the button reads zero comments until a load succeeds.
     */
    private ArrayList<Comment> mComments = new ArrayList<>();
    private TextView mCommentsButton;
    // True while this page is the pager's current one (between refresh and stop).
    private boolean mActive;

    public static NewsDetailFragment newInstance(News news, int position, int count) {
        NewsDetailFragment fragment = new NewsDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_NEWS, Parcels.wrap(news));
        args.putInt(ARG_POSITION, position);
        args.putInt(ARG_COUNT, count);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_detail, container, false);
        // Needs the arguments set by newInstance; getArguments is null otherwise.
        mNews = Parcels.unwrap(getArguments().getParcelable(ARG_NEWS));
        mPosition = getArguments().getInt(ARG_POSITION);
        int count = getArguments().getInt(ARG_COUNT);

        ((TextView) view.findViewById(R.id.news_title)).setText(mNews.title);
        // The quoted 'à' and 'h' are literals. Day and month take two digits, so 14:07 prints as
        // "14h07".
        String date = new SimpleDateFormat("dd/MM/yyyy 'à' HH'h'mm", Locale.FRANCE).format(mNews.getDatePublished());
        ((TextView) view.findViewById(R.id.news_date_author)).setText(Utils.isEmptyString(mNews.author)
                ? date : getString(R.string.news_date_author, date, mNews.author));
        TextView body = view.findViewById(R.id.news_body);
        body.setText(Utils.fromHtml(mNews.body));
        // Makes links in the HTML body respond to taps.
        body.setMovementMethod(LinkMovementMethod.getInstance());
        ImageView image = view.findViewById(R.id.news_image);
        // With no image the view is hidden, not given a placeholder.
        if (Utils.isEmptyString(mNews.image)) {
            image.setVisibility(View.GONE);
        } else {
            ImageUtils.loadImage(getActivity(), mNews.image, image, R.drawable.img_not_found_light, null);
        }

        View previous = view.findViewById(R.id.news_previous);
        View next = view.findViewById(R.id.news_next);
        // For example, with count 5, page 0 hides previous and page 4 hides next (4 < 4 is false).
        // INVISIBLE keeps the buttons' space in the layout.
        previous.setVisibility(mPosition > 0 ? View.VISIBLE : View.INVISIBLE);
        next.setVisibility(mPosition < count - 1 ? View.VISIBLE : View.INVISIBLE);
        previous.setOnClickListener(this);
        next.setOnClickListener(this);

        mCommentsButton = view.findViewById(R.id.news_comments);
        mCommentsButton.setOnClickListener(this);
        paintCommentsButton();
        return view;
    }

    /**
     * Called when the page becomes the current one: its toolbar becomes the action bar and its
     * comments are loaded.
     */
    public void refresh() {
        // Set before the view check, so a refresh that comes before the view exists marks the page
        // active but loads nothing.
        mActive = true;
        if (getView() == null) {
            return;
        }
        NewsDetailActivity activity = (NewsDetailActivity) getActivity();
        // The host must be NewsDetailActivity, or this cast throws.
        activity.configureActionBar(getView());
        ((Toolbar) getView().findViewById(R.id.toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        loadComments();
    }

    /**
     * Called when the page stops being the current one: a comment list still on its way is
     * ignored.
     */
    public void stop() {
        mActive = false;
    }

    /**
     * The page keeps nothing to close on back, so the activity handles it.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void onBecameForeground() {
        // Loads even when the page is not active, but the reply is then dropped by the mActive
        // check.
        loadComments();
    }

    private void loadComments() {
        Parser.getCommentList(String.format(URL_COMMENT_LIST, mNews.object_id), new Parser.RequestListenerList() {
            @Override
            @SuppressWarnings("unchecked")
            public void onResponse(List<?> response) {
                // A reply is dropped if the page stopped being current, lost its view, or got a
                // null response.
                if (!mActive || getView() == null || response == null) {
                    return;
                }
                // Replaces the previous list instead of appending to it.
                mComments = new ArrayList<>((List<Comment>) response);
                paintCommentsButton();
            }
        });
    }

    private void paintCommentsButton() {
        mCommentsButton.setText(getString(R.string.x_comments, String.valueOf(mComments.size())));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.news_previous || id == R.id.news_next) {
            ViewPager pager = (ViewPager) getActivity().findViewById(R.id.pager);
            // Moves one page either way. Since each button shows only when its target exists, the
            // index stays within 0 to count-1.
            pager.setCurrentItem(mPosition + (id == R.id.news_next ? 1 : -1));
        } else if (id == R.id.news_comments) {
            showComments();
        }
    }

    private void showComments() {
        // Gets the comments loaded so far.
        DialogPostComment dialog = DialogPostComment.display(mNews, mComments);
        dialog.setPostListener(new DialogPostComment.PostListener() {
            @Override
            public void onPostSuccess() {
                // Reloads so the count includes the new comment. The reply applies only while the
                // page is active.
                loadComments();
            }
        });
        // Uses the support fragment manager, so the host must be an AppCompatActivity.
        dialog.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "dialog_post_comment");
    }
}
