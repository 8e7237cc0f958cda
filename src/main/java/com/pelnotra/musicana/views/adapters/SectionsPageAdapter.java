package com.pelnotra.musicana.views.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager adapter of the main screen's tabs: an ordered list of fragments with their titles.
 * <p>
 * A state adapter with POSITION_NONE for fragments no longer in the list, so that a rebuild
 * (clearFragmentAndTitleList, addFragment..., notifyDataSetChanged) removes the old fragments and
 * shows the new ones; fragments still in the list keep their page.
 */
public class SectionsPageAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<Fragment> mFragmentList = new ArrayList<>();
    private final ArrayList<String> mFragmentTitleList = new ArrayList<>();

    public SectionsPageAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Puts the fragment and its title at position index; an index past the end appends them.
     */
    public void addFragment(Fragment fragment, String title, int index) {
        if (index < mFragmentList.size()) {
            mFragmentList.add(index, fragment);
            mFragmentTitleList.add(index, title);
        } else {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }
    }

    public void clearFragmentAndTitleList() {
        mFragmentList.clear();
        mFragmentTitleList.clear();
    }

    /**
     * Position of the tab with this title, -1 if there is none.
     */
    public int getPosiFromTitle(String title) {
        return mFragmentTitleList.indexOf(title);
    }

    public Fragment getFragment(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    /**
     * After the activity is re-created the pager shows the fragments the FragmentManager restored,
     * not the ones added here; the list takes the fragment actually shown, so getFragment returns
     * an added one.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mFragmentList.set(position, fragment);
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        int position = mFragmentList.indexOf(object);
        return position == -1 ? POSITION_NONE : position;
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    /**
     * The stored String itself: callers compare it with String.equals.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentTitleList.get(position);
    }
}
