/*
 * One page of the full-screen gallery. It reads the photo list and position from its arguments and
 * loads that photo through ImageUtils into the ImageView. Success and error both stop the
 * activity's RotateLoading spinner. A tap goes to the host activity if it implements
 * OnImageClickedListener.
 */
package com.velnemex.tele.fragments.gallery;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.velnemex.tele.R;
import com.velnemex.tele.model.PhotoForGallery;
import com.velnemex.tele.utils.ImageUtils;
import com.victor.loading.rotate.RotateLoading;

import java.util.ArrayList;

import org.parceler.Parcels;

/**
 * One page of the full-screen gallery: the photo at the "position" argument among the "photos"
 * argument. A tap is passed on to the activity, and the activity's spinner stops once the photo
 * is loaded.
 */
public class FullScreenPictureFragment extends Fragment {

    private static final String ARG_POSITION = "position";
    private static final String ARG_PHOTOS = "photos";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_full_screen_picture, container, false);
        ArrayList<PhotoForGallery> photos = Parcels.unwrap(getArguments().getParcelable(ARG_PHOTOS));
        // The position must lie within the list, or get throws IndexOutOfBoundsException.
        PhotoForGallery photo = photos.get(getArguments().getInt(ARG_POSITION));

        ImageView picture = view.findViewById(R.id.picture);
        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the host does not implement the listener, the tap is ignored.
                if (getActivity() instanceof OnImageClickedListener) {
                    ((OnImageClickedListener) getActivity()).onImageClicked();
                }
            }
        });
        ImageUtils.loadImage(getActivity(), photo.getURL(), picture, R.drawable.img_not_found_light, new Callback() {
            @Override
            public void onSuccess() {
                stopProgress();
            }

            @Override
            public void onError(Exception e) {
                // An error stops the spinner too, so a failed load does not leave it turning.
                stopProgress();
            }
        });
        return view;
    }

    private void stopProgress() {
        // The load can finish after the fragment is detached, when getActivity is null. The layout
        // may also lack the spinner. The spinner belongs to the activity, so the first page to
        // finish stops it.
        if (getActivity() != null) {
            RotateLoading progress = (RotateLoading) getActivity().findViewById(R.id.progress);
            if (progress != null) {
                progress.stop();
            }
        }
    }
}
