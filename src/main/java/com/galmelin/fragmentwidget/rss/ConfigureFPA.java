/*
 * Supplies the two pages of the RSS configuration pager, a settings page and a feeds page, along
 * with their tab titles. Each page fragment is created the first time the pager asks for its
 * position and is then kept. The activity reaches those same instances through the typed getters,
 * which return null until the fragment exists.
 */
package com.galmelin.fragmentwidget.rss;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/* ***************************************************************************************************************
** ConfigureFPA
*****************************************************************************************************************/

public class ConfigureFPA extends FragmentPagerAdapter {

    /* ****************************************************************************************************************************
     * DEFINITION OF THE FPA
     *******************************************************************************************************************************/

    private String[] mTabTitles = {"Settings", "Feeds"};  // The titles for this page
    /**
     * These fields are filled only by getItem, so the getters return null before the pager has
     * requested the page.
     */
    Fragment mPage1Fragment = null;  // The first page of settings fragment
    Fragment mPage2Fragment = null;  // The second page, used for setting the feeds data

    /* ****************************************************************************************************************************
     * IVARS
     *******************************************************************************************************************************/

    private Context mContext;  // The config activity

    /* ****************************************************************************************************************************
     * METHODS
     *******************************************************************************************************************************/

    public ConfigureFPA(FragmentManager fm, Context context) {

        // Constructor

        super(fm);
        mContext = context;

        return;
    }

    @Override
    public Fragment getItem(int position) {

        Fragment        fragment = null;

        // Positions other than 0 and 1 fall through and return null.
        switch (position) {
            case 0: {
                if (mPage1Fragment == null) { mPage1Fragment = new ConfigureFragment1(); }
                fragment = mPage1Fragment;
                break;
            }
            case 1:
                if (mPage2Fragment == null) { mPage2Fragment = new ConfigureFragment2(); }
                fragment = mPage2Fragment;
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // The page count follows the title array, so it is 2.
        return mTabTitles.length;
    }

    /**
     * The casts hold because getItem stores only these two fragment types in these fields.
     */
    public ConfigureFragment1 getPage1Fragment() { return (ConfigureFragment1)mPage1Fragment; }
    public ConfigureFragment2 getPage2Fragment() { return (ConfigureFragment2)mPage2Fragment; }

    /**
     * The position indexes the title array directly, so 0 gives "Settings" and 1 gives "Feeds".
     */
    @Override
    public CharSequence getPageTitle(int position) {

        // Generate title based on item position

        return mTabTitles[position];
    }

}
