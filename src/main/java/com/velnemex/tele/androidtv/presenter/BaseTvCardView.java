package com.velnemex.tele.androidtv.presenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.BaseCardView;

import com.squareup.picasso.Callback;
import com.velnemex.tele.R;
import com.velnemex.tele.utils.ImageUtils;

/**
 * A TV card: a picture (loaded through ImageUtils) above a title. The listener is told when the
 * picture is loaded.
 */
public class BaseTvCardView extends BaseCardView {

    public interface BaseTvCardViewListener {
        void onImageLoaded(BaseTvCardView view);
    }

    private final ImageView mImageView;
    private final TextView mTitleView;
    private BaseTvCardViewListener mListener;

    public BaseTvCardView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        LayoutInflater.from(context).inflate(R.layout.tv_card_view, this);
        mImageView = findViewById(R.id.tv_card_image);
        mTitleView = findViewById(R.id.tv_card_title);
        if (context instanceof BaseTvCardViewListener) {
            mListener = (BaseTvCardViewListener) context;
        }
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public void setImageUrl(String url) {
        ImageUtils.loadImage(getContext(), url, mImageView, R.drawable.tv_card_placeholder, new Callback() {
            @Override
            public void onSuccess() {
                if (mListener != null) {
                    mListener.onImageLoaded(BaseTvCardView.this);
                }
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }
}
