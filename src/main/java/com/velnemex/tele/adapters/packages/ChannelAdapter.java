/*
 * Shows the channels of a package as checkable rows and keeps every checked channel in one block
 * at the top of the list, with mNumberChannelsSelected as the index where that block ends. When a
 * row's checkbox toggles, onCheckedChanged updates the Channel, moveItem shifts the item to the
 * block boundary, and the ChannelListener is told the new state. For the move, animateView lifts
 * the row's content into the window's root view and slides it vertically toward the row at the
 * boundary; the list reorder happens in the animation callbacks. getSelectedChannels reads the
 * checked state back from the items.
 */
package com.velnemex.tele.adapters.packages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnemex.tele.R;
import com.velnemex.tele.application.Constant;
import com.velnemex.tele.fragments.packages.ChannelListener;
import com.velnemex.tele.model.packages.Channel;
import com.velnemex.tele.utils.ImageUtils;
import com.velnemex.tele.utils.animations.AnimationUtils;

import java.util.ArrayList;
import java.util.List;

public class ChannelAdapter extends ArrayAdapter<Channel> implements OnCheckedChangeListener {
	private LayoutInflater mInflater;
	private ListView mListView;
	/**
	 * Size of the checked block at the top of the list, so also the index of the first unchecked
	 * item; the caller sets it through the constructor or setNumItemsSelected and moveItem keeps
	 * it in step.
	 */
	private int mNumberChannelsSelected = 0;
	private ChannelListener mListener;
	private Context mContext;

	/**
	 * The list should already be ordered with the numberChannelsSelected checked channels first;
	 * listView is the list that shows this adapter and is used to find where rows sit on screen.
	 */
	public ChannelAdapter(Context context, ArrayList<Channel> channelsList, int numberChannelsSelected,
			ChannelListener listener, ListView listView, View v) {
		super(context, 0, channelsList);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mNumberChannelsSelected = numberChannelsSelected;
		mListener = listener;
		mListView = listView;
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		ViewHolder holder;

		// a row whose content animateView moved out is empty: it is not reused
		if (v == null || ((ViewGroup) v).getChildCount() == 0) {
			v = mInflater.inflate(R.layout.item_channel, parent, false);
			holder = new ViewHolder();
			holder.title = v.findViewById(R.id.channel_list_title);
			holder.checkbox = v.findViewById(R.id.channel_check);
			holder.reorder = v.findViewById(R.id.channel_reorder);
			holder.logo = v.findViewById(R.id.channel_logo);
			holder.background = (View) holder.logo.getParent();
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		final Channel channel = getItem(pos); //get item corresponding to position in list
		holder.title.setText(channel.label);

		// onCheckedChanged reads this tag to find the item, so it must be reset on every bind of a
		// recycled row.
		holder.checkbox.setTag(pos); //set tag to that list item, keep a reference to list id

		// detach the listener while restoring the check state of a recycled row
		holder.checkbox.setOnCheckedChangeListener(null);
		holder.checkbox.setChecked(channel.mIsChecked);
		holder.checkbox.setOnCheckedChangeListener(this);

		holder.reorder.setVisibility(channel.mIsChecked ? View.VISIBLE : View.GONE);
		// Tagged with the check state so code outside getView can read it from the reorder view.
		holder.reorder.setTag(channel.mIsChecked); //keep a reference of the check status

		holder.background.setBackgroundResource(channel.mIsChecked ? android.R.color.white : R.color.grey_light);

		ImageUtils.loadImage(mContext, ImageUtils.getImageUrlForChannelLogo(channel.third_part_id),
				holder.logo, 0, null);

		return v;
	}

	@Override
	public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
		// The checkbox's parent is the view that animateView moves.
		final Channel item = getItem((Integer) checkBox.getTag());
		View v = (View) checkBox.getParent();

		item.mIsChecked = isChecked;
		moveItem(item.mIsChecked, v, item, (Integer) checkBox.getTag());
		if (mListener != null) {
			mListener.onChannelStateChanged(isChecked);
		}
	}

	/**
	 * Example for checking: with 3 checked channels, checking index 3 only grows the block to 4,
	 * while checking index 7 animates the row and then moves the item to index 3, making the count
	 * 4.
	 */
	private synchronized void moveItem(final boolean isChecked, final View v,
			final Channel channel, int index) {
		if(isChecked) {
			if (index == mNumberChannelsSelected) {
				mNumberChannelsSelected++;
			} else {
				animateView(v, new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						remove(channel);
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						remove(channel);
						insert(channel, mNumberChannelsSelected);
						mNumberChannelsSelected ++;
					}
				}, index);
			}
		} else {
			// When unchecking away from this index, the count drops first, so the item is
			// reinserted at the new count, right after the shrunk block.
			if (index == mNumberChannelsSelected) {
				mNumberChannelsSelected--;
			} else {
				mNumberChannelsSelected--;
				animateView(v, new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						remove(channel);
						insert(channel, mNumberChannelsSelected);
					}
				}, index);
			}
		}

		// Runs at once so rows redraw with their new check state; the reorder inside the animation
		// callbacks comes later.
		notifyDataSetChanged();
	}

	/**
	 * Resets the boundary used by moveItem; call it when the list contents are replaced.
	 */
	public void setNumItemsSelected (int num) {
		mNumberChannelsSelected = num;
	}

	/**
	 * Scans every item, so the result follows list order, checked block first.
	 */
	public List<Channel> getSelectedChannels() {
		List<Channel> channels = new ArrayList<Channel>();

		for (int i = 0; i < getCount(); i++) {
			Channel channel = getItem(i);
			if(channel.mIsChecked) {
				channels.add(channel);
			}
		}

		return channels;
	}

	/**
	 * Slides v from where it is now to the row at the block boundary, passing each animation event
	 * on to listener after its own work.
	 */
	private void animateView(final View v, final AnimationListener listener, int pos) {
		int[] locationfrom = new int[2];
		v.getLocationOnScreen(locationfrom);

		float xfrom = locationfrom[0];
		float yfrom = locationfrom[1];

		int[] locationto = new int[2];

		// Number of visible rows minus one, used below as the child index of the last visible row.
		int totalItemsDisplayed = (mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition());

		// Child index of the boundary row among the ListView's children: with first visible
		// position 2, 5 checked channels and one header, this gives 5 - 2 + 1 = 4.
		int indexPos = (mNumberChannelsSelected - mListView.getFirstVisiblePosition()) + mListView.getHeaderViewsCount();
		float yOffset = 0;
		View viewto = mListView.getChildAt(indexPos);
		// The boundary row is off screen: an item moving down heads for the last visible row, one
		// moving up heads for a point one row height above the first.
		if (viewto == null) {
			if (pos < mNumberChannelsSelected) {
				// last
				viewto = mListView.getChildAt(totalItemsDisplayed);
			} else {
				// first
				viewto = mListView.getChildAt(0);
				yOffset = -viewto.getHeight();
			}
		}

		viewto.getLocationOnScreen(locationto);

		float yto = locationto[1] + yOffset;

		final ViewGroup root = (ViewGroup) v.getRootView();
		final ViewGroup parentView = (ViewGroup) v.getParent();
		final ViewGroup.LayoutParams params = v.getLayoutParams();

		// On tablets the root view is wider than the list, so the moved view gets the settings
		// width instead of stretching.
		if(Constant.IS_TABLET) {
			params.width = mContext.getResources().getDimensionPixelSize(R.dimen.settings_width);
		}

		// Taking the content out of its row leaves the row empty, which getView treats as not
		// reusable.
		parentView.removeView(v);
		root.addView(v, params);

		final Animation a = AnimationUtils.fromAtoB(xfrom, yfrom, xfrom, yto, new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				if (listener != null) listener.onAnimationStart(animation);
				// The moved view leaves the root as soon as the animation starts.
				root.removeView(v);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				if (listener != null) listener.onAnimationRepeat(animation);
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if (listener != null) listener.onAnimationEnd(animation);
			}

		}, 300);

		v.setAnimation(a);
		a.startNow();
	}

	private class ViewHolder {
		TextView title;
		CheckBox checkbox;
		ImageView reorder;
		ImageView logo;
		View background;
	}
}
