/*
 * Supplies pages to a ViewPager through FragmentStatePagerAdapter. The page count is read from
 * mSize, and every page title is empty.
 */
package fr.welmevio.connectedpool.custom_views;

import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import fr.welmevio.connectedpool.activities.MainActivity;

import java.util.ArrayList;

public class CustomPagerAdapter extends FragmentStatePagerAdapter {
    private MainActivity mActivity;
    private int mSize;
    private ArrayList<Fragment> addedFragments;

    public CustomPagerAdapter(final MainActivity activity, FragmentManager fm) {
        super(fm);
        mActivity = activity;
        addedFragments = new ArrayList<Fragment>();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The pager shows exactly this many pages and asks getItem for each page it needs to
        // create.
        return mSize;
    }

    @Override
    public CharSequence getPageTitle( final int position ) {
        return "";
    }

    @Override
    public Fragment getItem(final int position) {
        return null;
    }

    @Override
    public int getItemPosition(final Object object) {
        // POSITION_NONE tells the pager that every existing page has changed, so
        // notifyDataSetChanged rebuilds all pages instead of keeping the current fragments.
        return POSITION_NONE;
    }

    public Drawable getPageIcon(int position) {
        return null;
    }
}
