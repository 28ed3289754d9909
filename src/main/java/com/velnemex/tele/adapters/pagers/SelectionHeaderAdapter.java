/*
 * Pager adapter that builds one header page per Program, showing the channel logo, the title with
 * its season and episode part in a lighter font, the category, and a rating image. ViewPager calls
 * instantiateItem to create a page, adds it to the container itself, and uses the returned layout
 * as the page key that destroyItem and isViewFromObject compare against.
 */
package com.velnemex.tele.adapters.pagers;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.velnemex.tele.R;
import com.velnemex.tele.model.programs.Program;
import com.velnemex.tele.utils.ImageUtils;
import com.velnemex.tele.utils.UITools;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;

public class SelectionHeaderAdapter extends PagerAdapter {

	private Program[] programs;
	private Context mContext;
	private LayoutInflater mLayoutInflater;

    public SelectionHeaderAdapter (Program[] programs, Context context) {
	   this.programs = programs;
	   mContext = context;
	   mLayoutInflater = LayoutInflater.from(mContext);
    }

	@Override
	public int getCount() {
		return this.programs.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		RelativeLayout layout = (RelativeLayout) mLayoutInflater.inflate(R.layout.item_program_selection_header,
				container, false);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		Program p = programs[position];
		TextView title = layout.findViewById(R.id.selection_program_title);
		ImageView logo = layout.findViewById(R.id.selection_program_logo);
		TextView category = layout.findViewById(R.id.selection_program_category);
		ImageView rate = layout.findViewById(R.id.selection_program_rate);
		ImageUtils.loadImage(mContext, ImageUtils.getImageUrlForChannelLogo(p.channel.third_part_id), logo,
				R.drawable.img_not_found_light, null);

		String toDisplay = p.title;
		// The leading space separates the title from the season text inside one string, so the
		// span below starts at the space.
		String idSaison = " " + p.getSeasonAndEpisode();
		String formatedTitle = toDisplay + idSaison;

		SpannableString titleSpan = new SpannableString(formatedTitle);

		Typeface robotoLight = TypefaceUtils.load(mContext.getAssets(), "fonts/Roboto-Light.ttf");

		// Only the season and episode part gets Roboto Light; for title "News" and suffix " S1E2",
		// the span covers characters 4 to 9.
		titleSpan.setSpan(new CalligraphyTypefaceSpan(robotoLight), toDisplay.length(),
				toDisplay.length() + idSaison.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		title.setText(titleSpan);
		category.setText(p.getCategory());

		int rateId = 0;

		// Ratings 1 to 3 map to drawables; 0 and any other value leave rateId at 0, so no image is
		// set.
		switch(p.rating) {
		case 1:
			rateId = R.drawable.rate_1;
			break;
		case 2:
			rateId = R.drawable.rate_2;
			break;
		case 3:
			rateId = R.drawable.rate_3;
			break;
		case 0:
			rateId = 0;
			break;
		}

		// The 5 dp right padding is applied only when a rating image is shown, otherwise padding
		// is reset to 0.
		int rightPadding = 0;
		if (rateId != 0) {
			rightPadding = (int) UITools.convertDpToPixel(5, mContext);
		}

		rate.setPadding(0, 0, rightPadding, 0);

		if (rateId != 0) {
			rate.setImageResource(rateId);
		}

		// The page is added to the container here and the same layout is returned as its key.
		container.addView(layout);
		return layout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object  object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are their own keys, so matching is by identity.
		return view == object;
	}
}
