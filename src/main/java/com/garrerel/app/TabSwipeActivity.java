/*
 * Shows fragment pages in a ViewPager with one action bar tab per page, and keeps tab and page
 * selection in step both ways. A subclass calls addTab after onCreate. addTab appends the fragment
 * class and its arguments to two parallel lists, which the pager adapter reads to count and build
 * pages. Tapping a tab moves the pager. A page change, whether from a swipe or a tab, selects the
 * matching tab and passes that page's fragment class to the onPageSelected(Class) hook, which
 * subclasses override.
 */
package com.garrerel.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.evrimex.mind.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of fragments in a ViewPager, one action bar tab per page. Tapping a tab shows its page and
 * swiping selects its tab; each page change is reported with the page's fragment class.
 */
public class TabSwipeActivity extends RoboSpiceSherlockFragmentActivity implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
	/**
	 * Index i of this list and of mFragmentArgs describes page i, and also tab i, because addTab
	 * appends to both lists and adds the tab in one call.
	 */
	private final List<Class<? extends Fragment>> mFragmentClasses = new ArrayList<Class<? extends Fragment>>();
	private final List<Bundle> mFragmentArgs = new ArrayList<Bundle>();
	private ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mViewPager = new ViewPager(this);
		// FragmentPagerAdapter tags each page fragment with the pager id and the position. Without
		// an id it could not find existing pages again, and the tests look pages up by that tag.
		mViewPager.setId(R.id.pager);
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return mFragmentClasses.size();
			}

			@Override
			public Fragment getItem(int position) {
				// Runs only when the fragment manager has no fragment tagged for this position
				// yet. It builds a new instance from the class name and that page's Bundle.
				return Fragment.instantiate(TabSwipeActivity.this, mFragmentClasses.get(position).getName(), mFragmentArgs.get(position));
			}
		});
		mViewPager.setOnPageChangeListener(this);
		setContentView(mViewPager);

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}

	/**
	 * Must be called after onCreate, because it uses mViewPager. The adapter is notified before
	 * the tab is added: adding the first tab selects it, and its listener calls setCurrentItem, so
	 * the pager must already report the new page.
	 */
	protected void addTab(int titleRes, Class<? extends Fragment> fragmentClass, Bundle args) {
		mFragmentClasses.add(fragmentClass);
		mFragmentArgs.add(args);
		mViewPager.getAdapter().notifyDataSetChanged();

		ActionBar actionBar = getSupportActionBar();
		actionBar.addTab(actionBar.newTab().setText(titleRes).setTabListener(this));
	}

	/**
	 * Called when the page showing a fragment of the given class is selected.
	 */
	public void onPageSelected(Class<? extends Fragment> fragmentClass) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the tab in step after a swipe. It then hands the page's fragment class to the
		// subclass hook, with the index taken from the same list the adapter uses.
		getSupportActionBar().setSelectedNavigationItem(position);
		onPageSelected(mFragmentClasses.get(position));
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Tab positions match page positions because both are added together in addTab.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
