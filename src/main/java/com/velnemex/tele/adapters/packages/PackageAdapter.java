/*
 * Lists the available packages in a plain BaseAdapter backed by an array, one row per Package.
 * Each row loads the package logo through ImageUtils, shows the package name only when that image
 * fails to load, and shows a highlight background when the package id matches the selected one
 * kept in Datas.
 */
package com.velnemex.tele.adapters.packages;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnemex.tele.R;
import com.velnemex.tele.io.Datas;
import com.velnemex.tele.utils.ImageUtils;
import com.squareup.picasso.Callback;

public class PackageAdapter extends BaseAdapter {
	private static final String LOG_TAG = "PackageAdapter";
	private com.velnemex.tele.model.packages.Package[] mPackages;
	private LayoutInflater mInflater;
	private Context mContext;

	public PackageAdapter(Context context, com.velnemex.tele.model.packages.Package[] packages) {
		mPackages = packages;
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mPackages.length;
	}

	@Override
	public com.velnemex.tele.model.packages.Package getItem(int position) {
		return mPackages[position];
	}

	@Override
	public long getItemId(int position) {
		// Item ids are the package ids, so a ListView's item-id callbacks receive package ids
		// rather than positions.
		return mPackages[position].id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.d(LOG_TAG, "getview: " + position);

		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_package, parent, false);

			holder = new ViewHolder();

			holder.logo = convertView.findViewById(R.id.item_package_logo);
			holder.name = convertView.findViewById(R.id.item_package_name);
			holder.wrapper = convertView.findViewById(R.id.item_package_wrapper);
			holder.backgroundSelected = convertView.findViewById(R.id.item_package_background_selected);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final com.velnemex.tele.model.packages.Package pkg = getItem(position);

		// The name is set but starts hidden; the load callback below decides whether it shows.
		holder.name.setText(pkg.name);

		// If loaded image -> text hidden else -> text shown
		holder.name.setVisibility(View.GONE);

		// Display selected background
		holder.backgroundSelected.setVisibility(Datas.getInstance().getSelectedPackageId() == pkg.id ?
				View.VISIBLE : View.GONE);

		// The callback updates this holder, so on a recycled row a late load result can change the
		// name visibility of whichever package the row now shows.
		ImageUtils.loadImage(mContext, ImageUtils.getImageUrlForPackage(pkg.id), holder.logo, 0, new Callback() {

			@Override
			public void onSuccess() {
				holder.name.setVisibility(View.GONE);
			}

			@Override
			public void onError(Exception e) {
				holder.name.setVisibility(View.VISIBLE);
			}

		});

		return convertView;
	}

	private class ViewHolder {
		TextView name;
		ImageView logo;
		View wrapper;
		View backgroundSelected;
	}
}
