// Stand-in for the support library's PagerAdapter, built on the framework view classes (pages live in a ViewPager).
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

/** Supplies the pages of a ViewPager: objects made per position, each owning one child view. */
public abstract class PagerAdapter {

    public abstract int getCount();

    /** True when the pager child is the view of the page object. */
    public abstract boolean isViewFromObject(View view, Object object);

    /** Makes the page at the position (adding its view to the container) and returns its object. */
    public Object instantiateItem(ViewGroup container, int position) {
        throw new UnsupportedOperationException("instantiateItem not implemented");
    }

    /** Removes the page's view from the container. */
    public void destroyItem(ViewGroup container, int position, Object object) {
        throw new UnsupportedOperationException("destroyItem not implemented");
    }

    /** Called before a round of instantiateItem/destroyItem calls. */
    public void startUpdate(ViewGroup container) {
    }

    /** Called after a round of instantiateItem/destroyItem calls. */
    public void finishUpdate(ViewGroup container) {
    }

    public CharSequence getPageTitle(int position) {
        return null;
    }
}
