/*
 * Shows an article's existing comments in a full-screen dialog and lets the reader post a new one.
 * display packs the News, wrapped with Parceler, and the comment list into the fragment arguments.
 * onCreateDialog unpacks them into fields before the base class builds the dialog. createDialog
 * lists the comments, wires the form, and lets updatePublicationButton enable publishing only when
 * every field is valid and the newsletter box is checked. postComment sends the form one request
 * at a time, guarded by mIsCommentSending. On success it notifies PostListener, dismisses, and
 * reports close(true) to DialogListener, while the back key and close button report close(false).
 * mContext is set on attach and cleared on detach, and the asynchronous callbacks check it.
 */
package com.velnemex.tele.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.velnemex.tele.R;
import com.velnemex.tele.io.Parser;
import com.velnemex.tele.model.news.Comment;
import com.velnemex.tele.model.news.News;
import com.velnemex.tele.utils.Utils;
import com.velnemex.tele.views.dialog.BaseDialog;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.parceler.Parcels;

public class DialogPostComment extends BaseDialog {

    public static final String LOG_TAG = "DialogPostComment";

    public static final String BUNDLE_NEWS = "news";
    public static final String BUNDLE_COMMENTS = "list_comments";

    /**
     * onDialogClosed receives true only after a successful post, and false when the user leaves by
     * the back key or the close button.
     */
    public interface DialogListener {
        void onDialogClosed(boolean isPost);
    }

    /**
     * Called on a successful post, before the dialog is dismissed and before DialogListener is
     * told.
     */
    public interface PostListener {
        void onPostSuccess();
    }

    private News mNews;
    private List<Comment> mCommentsList;
    private LinearLayout mCommentsLinear;
    private EditText mCommentEmail;
    private EditText mCommentPseudo;
    private CheckBox mForcedNewsletters;
    private EditText mCommentText;
    private TextView mPostView;
    private View mProgress;

    /**
     * Set when a request starts and cleared in its callback, so repeated taps during a request
     * send nothing.
     */
    private boolean mIsCommentSending = false;

    private DialogListener mDialogListener;
    private PostListener mPostListener;

    /**
     * Null outside the attached period; the post callback checks it before showing a toast.
     */
    public Context mContext;


    /**
     * Only builds the fragment and does not show it, so the caller shows it and may set both
     * listeners first. The list goes in as a parcelable ArrayList, so Comment has to be
     * Parcelable.
     */
    public static DialogPostComment display(News news, ArrayList<Comment> listComments) {
        DialogPostComment dialog = new DialogPostComment();

        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_NEWS, Parcels.wrap(news));
        args.putParcelableArrayList(BUNDLE_COMMENTS, listComments);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // display always puts both keys. createDialog reads mCommentsList.size() and mNews is
        // needed to post, so both fields are expected to be set here.
        if (getArguments().containsKey(BUNDLE_NEWS)) {
            mNews = Parcels.unwrap(getArguments().getParcelable(BUNDLE_NEWS));
        }
        if (getArguments().containsKey(BUNDLE_COMMENTS)) {
            mCommentsList = getArguments().getParcelableArrayList(BUNDLE_COMMENTS);
        }

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Back pressed: closes on the key's release, as the close button does.
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // DOWN and UP back events are both consumed by returning true, so only this
                // handler reacts to back. It closes once, on UP.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    dismiss();
                    close(false);
                }
                return true;
            }
            return false;
        });

        // Resize dialog to full screen.
        Window window = getDialog().getWindow();
        // ADJUST_RESIZE shrinks the window when the keyboard opens, keeping the form fields
        // visible above it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // A transparent window background leaves all visible drawing to the inflated layout.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    @Override
    protected View createDialog(final LayoutInflater inflater, final ViewGroup container) {
        final View view = inflater.inflate(R.layout.dialog_post_comment, container);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Close
        final ImageView closeView = view.findViewById(R.id.search_close);
        Utils.changeImageColor(closeView, Color.BLACK);
        closeView.setOnClickListener(v -> {
            dismiss();
            close(false);
        });

        // Title.
        final TextView title = view.findViewById(R.id.search_title);
        // The resource is expected to contain a '#'. Text before the first '#' is drawn bold, and
        // each '#' becomes a space before uppercasing, so the index still lines up. For example,
        // "ab#cd" gives firstIndex 2 and "AB CD" with "AB" in bold.
        String text = mContext.getString(R.string.give_your_opinion);
        int firstIndex = text.indexOf("#");
        SpannableStringBuilder builder = new SpannableStringBuilder();
        text = text.replaceAll("#", " ").toUpperCase(Locale.getDefault());
        builder.append(text);
        builder.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(mContext.getAssets(), "fonts/Roboto-Bold.ttf")), 0, firstIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(builder, TextView.BufferType.SPANNABLE);

        // Comments.
        TextView nbComments = view.findViewById(R.id.article_nb_comments);
        // The list size is passed as a string into the x_comments format resource.
        nbComments.setText(String.format(getString(R.string.x_comments), String.valueOf(mCommentsList.size())));
        mCommentsLinear = view.findViewById(R.id.article_comments);
        displayComments();

        // Comments email, pseudo & text.
        mCommentEmail = view.findViewById(R.id.dialog_comment_email);
        mCommentPseudo = view.findViewById(R.id.dialog_comment_pseudo);
        mCommentText = view.findViewById(R.id.dialog_comment_text);

        // Forced Newsletters.
        mForcedNewsletters = view.findViewById(R.id.dialog_comment_force_newsletters);
        // Toggling the checkbox re-runs the same validation as typing in any field.
        mForcedNewsletters.setOnCheckedChangeListener((btn, isChecking) -> updatePublicationButton());

        // Listener on EditText.
        mCommentEmail.addTextChangedListener(watcher);
        mCommentPseudo.addTextChangedListener(watcher);
        mCommentText.addTextChangedListener(watcher);

        // The keyboard request is sent 1000 ms after the view is created, through the view's own
        // context as the dialog may be gone by then. SHOW_IMPLICIT is a request the system may decline.
        mCommentText.postDelayed(() -> {
            InputMethodManager mgr = (InputMethodManager) mCommentText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(mCommentText, InputMethodManager.SHOW_IMPLICIT);
        }, 1000);

        // Publication.
        mPostView = view.findViewById(R.id.dialog_comment_post);
        mProgress = view.findViewById(R.id.dialog_comment_progress);

        // postComment runs only when the button is enabled, which happens once
        // updatePublicationButton's checks pass.
        mPostView.setOnClickListener(v -> postComment());

        return view;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Only notifies the listener, if one is set; every caller dismisses the dialog itself just
     * before calling this.
     */
    private void close(boolean isPost) {
        if (mDialogListener != null) {
            mDialogListener.onDialogClosed(isPost);
        }
    }

    public void setDialogListener(DialogListener dialogListener) {
        mDialogListener = dialogListener;
    }

    private void postComment() {

        if (mIsCommentSending) {
            return;
        }
        mIsCommentSending = true;
        // The button stays hidden behind the progress view until the server callback restores it.
        mPostView.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.VISIBLE);

        Utils.hideKeyboard(getActivity());

        // #ARTICLE_ID# in the URL is replaced by the article's object_id. Pseudo, e-mail and text
        // are sent trimmed, in that order.
        Parser.publishComment("https://www.magazine.example/api/ezcomment/comment/addcomment/#ARTICLE_ID#".replace("#ARTICLE_ID#", mNews.object_id),
                mCommentPseudo.getText().toString().trim(),
                mCommentEmail.getText().toString().trim(),
                mCommentText.getText().toString().trim(),
                (message, isValid) -> {
                    Log.i(LOG_TAG, "postComment succes: " + isValid);
                    Log.i(LOG_TAG, "postComment: " + message);
                    // On success the order is: PostListener, then dismiss, then DialogListener
                    // with true.
                    if (isValid) {
                        if (mPostListener != null) {
                            mPostListener.onPostSuccess();
                        }
                        dismiss();
                        close(true);
                    } else {
                        if (mContext != null) {
                            Toast.makeText(mContext, R.string.comment_post_nok, Toast.LENGTH_LONG).show();
                        }
                    }
                    // The flag and views are reset on both outcomes, so a failed post can be
                    // retried.
                    mIsCommentSending = false;
                    mPostView.setVisibility(View.VISIBLE);
                    mProgress.setVisibility(View.INVISIBLE);
                });
    }

    // Watcher to disable/enable the publication button.
    private final TextWatcher watcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updatePublicationButton();
        }
    };

    private void updatePublicationButton() {
        if (!mCommentPseudo.getText().toString().isEmpty()
                && !mCommentEmail.getText().toString().isEmpty()
                && Patterns.EMAIL_ADDRESS.matcher(mCommentEmail.getText().toString()).matches()
                && mForcedNewsletters.isChecked()
                && !mCommentText.getText().toString().isEmpty()) {
            mPostView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorText));
            mPostView.setEnabled(true);
        } else {
            mPostView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorTextGrey));
            mPostView.setEnabled(false);
        }
    }

    public void setPostListener(PostListener postListener) {
        mPostListener = postListener;
    }

    /**
     * Inflates one comment_line per comment and appends it to mCommentsLinear in list order. It
     * runs once per view creation, from createDialog.
     */
    private void displayComments() {
        RelativeLayout.LayoutParams params;

        for (Comment comment : mCommentsList) {
            // Comment line.
            View commentLine = View.inflate(mContext, R.layout.comment_line, null);
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            commentLine.setLayoutParams(params);

            // Name/Date.
            TextView name = commentLine.findViewById(R.id.item_name_date);
            String text = String.format(mContext.getString(R.string.section_time), comment.getName(mContext), comment.getFormattedTime());
            // The line is split at the first " - ": the part before it is bold and the part after
            // it is regular. For "X - 2h", firstIndex is 1, so bold covers [0,1) and regular
            // covers [4,6). A name that itself contains " - " would move the split inside the
            // name.
            int firstIndex = text.indexOf(" - ");

            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(text);
            CalligraphyTypefaceSpan bold = new CalligraphyTypefaceSpan(TypefaceUtils.load(mContext.getAssets(), "fonts/Roboto-Bold.ttf"));
            CalligraphyTypefaceSpan regular = new CalligraphyTypefaceSpan(TypefaceUtils.load(mContext.getAssets(), "fonts/Roboto-Regular.ttf"));
            builder.setSpan(bold, 0, firstIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(regular, firstIndex + 3 /* ' - ' */, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            name.setText(builder, TextView.BufferType.SPANNABLE);

            // Text.
            TextView description = commentLine.findViewById(R.id.item_description);
            description.setText(comment.Text);

            // Abus.
            TextView abus = commentLine.findViewById(R.id.item_abus);
            // The comment ID travels on the view's tag and is read back as a string when the
            // report is sent.
            abus.setTag(comment.ID);
            abus.setOnClickListener(v -> Parser.sendAbus(v.getTag().toString(), (message, isValid) -> {
                // Success (the server answered with no refusal text) shows comment_abus_ok.
                // Otherwise a non-empty server message is preferred over the generic comment_abus_nok.
                // The row's context still holds when the dialog has been closed before the reply.
                if (isValid && message == null) {
                    Toast.makeText(v.getContext(), R.string.comment_abus_ok, Toast.LENGTH_SHORT).show();
                } else if (message != null && !message.equals("")) {
                    Toast.makeText(v.getContext(), message, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(v.getContext(), R.string.comment_abus_nok, Toast.LENGTH_SHORT).show();
                }
            }));

            // Add layout to article comments.
            mCommentsLinear.addView(commentLine);
        }
    }

}
