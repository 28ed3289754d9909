/*
 * Leanback presenter that builds a BaseTvCardView for each Program. On bind it sets the title and
 * an image URL built by ImageUtils from the program's photo detail. On unbind it clears the
 * drawable so a recycled card starts blank.
 */
package com.velnemex.tele.androidtv.presenter;

import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import com.velnemex.tele.model.programs.Program;
import com.velnemex.tele.utils.ImageUtils;

/**
 * Makes a BaseTvCardView for a program: its photo and title.
 */
public class ProgramPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(new BaseTvCardView(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        Program program = (Program) item;
        BaseTvCardView cardView = (BaseTvCardView) viewHolder.view;
        cardView.setTitle(program.title);
        // The URL is derived from the photo detail through ImageUtils, not read from a stored
        // image field as news cards do.
        cardView.setImageUrl(ImageUtils.getImageUrlForProgram(program.getPhotoDetail()));
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        BaseTvCardView cardView = (BaseTvCardView) viewHolder.view;
        // Without this, a reused card would show the previous program's picture until the new
        // image arrives.
        cardView.getImageView().setImageDrawable(null);
    }
}
