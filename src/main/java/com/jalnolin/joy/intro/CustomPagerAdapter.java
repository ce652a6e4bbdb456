/*
 * Inflates one page layout per position from a fixed array and adds it to the pager's container.
 * The inflated View doubles as the page's key object, which destroyItem removes and
 * isViewFromObject compares by identity.
 */
package com.jalnolin.joy.intro;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnolin.melody.R;

/**
 * The four intro pages of ViewIntroActivity, one layout each.
 */
public class CustomPagerAdapter extends PagerAdapter {
    private static final int[] PAGES = {R.layout.intro_page1, R.layout.intro_page2, R.layout.intro_page3, R.layout.intro_page4};

    private final Context context;

    public CustomPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // attachToRoot is false and the page is added by hand, so the page itself is returned as
        // the key. position must lie within PAGES, 0 to 3.
        View page = LayoutInflater.from(context).inflate(PAGES[position], container, false);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the View returned by instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // The count follows the array, so adding a layout to PAGES adds a page.
        return PAGES.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
