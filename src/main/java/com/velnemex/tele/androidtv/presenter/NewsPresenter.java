/*
 * Leanback presenter that gives each row slot a BaseTvCardView, fills it from a News item's title
 * and image URL on bind, and clears the image on unbind so a recycled card does not show the old
 * picture.
 */
package com.velnemex.tele.androidtv.presenter;

import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import com.velnemex.tele.model.news.News;

/**
 * Makes a BaseTvCardView for a news video: its image and title.
 */
public class NewsPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(new BaseTvCardView(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // The row must hold only News items, or this cast throws ClassCastException.
        News news = (News) item;
        BaseTvCardView cardView = (BaseTvCardView) viewHolder.view;
        cardView.setTitle(news.title);
        cardView.setImageUrl(news.image);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        BaseTvCardView cardView = (BaseTvCardView) viewHolder.view;
        cardView.getImageView().setImageDrawable(null);
    }
}
