/*
 * Feeds three fragments to a ViewPager and, as the tab strip's binder, names each tab. It keeps
 * references to the badge views for code outside it to update. The fragments array is refreshed
 * from instantiateItem, so update reaches the prizes fragment actually on screen.
 */
package com.quadera.android.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadera.android.fragment.ChatsFragment;
import com.quadera.android.fragment.ContactsFragment;
import com.quadera.android.fragment.PrizesFragment;
import com.quadera.android.lite.R;
import com.quadera.android.model.Points;
import com.quadera.android.model.PrizeDrawStatus;
import com.quadera.android.view.SlidingTabLayout;

/**
 * Home's three tabs: chats, contacts and prizes. The badge views are found when SlidingTabLayout
 * builds the tabs.
 */
public class HomePagerAdapter extends FragmentPagerAdapter implements SlidingTabLayout.TabViewBinder {

    /**
     * Indexed by tab position, so the order must match fragments.
     */
    private static final int[] TITLES = {R.string.home_tab_chats, R.string.home_tab_contacts, R.string.home_tab_prizes};

    /**
     * These instances are placeholders until instantiateItem replaces each one. After a state
     * restore the pager reuses the fragments it restored instead of calling getItem.
     */
    public final Fragment[] fragments = {new ChatsFragment(), new ContactsFragment(), new PrizesFragment()};
    /**
     * The badge and warning fields stay null until bindTabView has run for their tab.
     */
    public TextView firstTabBadge;
    public TextView secondTabBadge;
    public View secondTabWarning;
    private final Context context;

    public HomePagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.context = context;
    }

    /**
     * Hands the latest points and prize-draw status to the prizes tab; either may be null.
     */
    public void update(Points points, PrizeDrawStatus prizeDrawStatus) {
        ((PrizesFragment) fragments[2]).update(points, prizeDrawStatus);
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    /**
     * Keeps fragments pointing at the pages shown, which after a restore are the restored ones.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns the fragment found by the pager's tag when one exists, and the one from
        // getItem otherwise. Storing it keeps the cast in update aimed at the live PrizesFragment.
        fragments[position] = (Fragment) super.instantiateItem(container, position);
        return fragments[position];
    }

    @Override
    public void bindTabView(int position, View tabView) {
        ((TextView) tabView.findViewById(R.id.tabTitle)).setText(context.getString(TITLES[position]));
        // Only the first two tabs have a badge, and only the second has a warning icon. The prizes
        // tab gets just its title.
        if (position == 0) {
            firstTabBadge = (TextView) tabView.findViewById(R.id.tabBadge);
        } else if (position == 1) {
            secondTabBadge = (TextView) tabView.findViewById(R.id.tabBadge);
            secondTabWarning = tabView.findViewById(R.id.tabWarning);
        }
    }
}
