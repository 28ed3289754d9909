package com.velnemex.tele.adapters.pagers;

import android.app.Fragment;
import android.app.FragmentManager;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.legacy.app.FragmentStatePagerAdapter;

import com.velnemex.tele.fragments.details.news.NewsDetailFragment;
import com.velnemex.tele.model.news.News;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * One NewsDetailFragment a news item. Created pages are kept by position through weak references,
 * so getItem and getFragment give the page that exists, or null.
 */
public class NewsPagerAdapter extends FragmentStatePagerAdapter {

	private final ArrayList<News> mNews;
	private final SparseArray<WeakReference<NewsDetailFragment>> mPageReferenceMap = new SparseArray<>();

	public NewsPagerAdapter(FragmentManager fm, ArrayList<News> news) {
		super(fm);
		mNews = news;
	}

	@Override
	public Fragment getItem(int position) {
		return getFragment(position);
	}

	public NewsDetailFragment getFragment(int position) {
		WeakReference<NewsDetailFragment> weakReference = mPageReferenceMap.get(position);
		return weakReference == null ? null : weakReference.get();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Stored before super, whose getItem call reads the map; then replaced by the page super
		// gives, which is a restored one after a re-creation.
		mPageReferenceMap.put(position, new WeakReference<>(NewsDetailFragment.newInstance(mNews.get(position), position, mNews.size())));
		NewsDetailFragment page = (NewsDetailFragment) super.instantiateItem(container, position);
		mPageReferenceMap.put(position, new WeakReference<>(page));
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		mPageReferenceMap.remove(position);
	}

	@Override
	public int getCount() {
		return mNews.size();
	}
}
