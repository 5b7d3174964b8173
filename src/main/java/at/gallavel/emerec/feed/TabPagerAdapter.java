/*
 * Builds a ViewPager adapter from an ordered list of pages, each pairing a title provider with a
 * fragment factory. The Builder collects pages through addPage, and build freezes them into an
 * array that the adapter indexes by position for both fragments and titles. With
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page's fragment is resumed.
 */
package at.gallavel.emerec.feed;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * When false, getPageTitle returns null for every page, whatever its provider says.
     */
    private boolean titlesEnabled = true;
    public PageEntry[] pages;

    public static Builder create(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    public void setTitlesEnabled(boolean titlesEnabled) {
        this.titlesEnabled = titlesEnabled;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public Fragment getItem(int position) {
        // The factory is called each time the pager needs a new fragment for this position;
        // FragmentStatePagerAdapter may destroy and recreate pages while the user swipes,
        // restoring their saved state.
        return pages[position].createFragment(position);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (!titlesEnabled) {
            return null;
        }
        PageEntry pageEntry = pages[position];
        return pageEntry.getTitle(position);
    }

    private TabPagerAdapter(FragmentManager fm, PageEntry[] pages) {
        // Only the current page's fragment reaches RESUMED; neighboring pages the pager keeps
        // alive stop at STARTED.
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.pages = pages;
    }

    /**
     * Keeps a page's title source and fragment source together, so both are looked up by the same
     * position.
     */
    private static class PageEntry {
        private final Builder.TitleProvider titleProvider;
        private final FragmentFactory fragmentFactory;

        PageEntry(Builder.TitleProvider titleProvider, FragmentFactory fragmentFactory) {
            this.titleProvider = titleProvider;
            this.fragmentFactory = fragmentFactory;
        }

        Fragment createFragment(int position) {
            return fragmentFactory.createFragment(position);
        }

        public CharSequence getTitle(int position) {
            return titleProvider.getTitle(position);
        }
    }

    public interface FragmentFactory {
        Fragment createFragment(int position);
    }

    public static class Builder {
        private final Context context;
        private final FragmentManager manager;
        /**
         * Pages keep the order in which addPage was called, and that order becomes the tab order.
         */
        private final List<PageEntry> pages = new ArrayList<>(3);

        public Builder addPage(@StringRes int res, FragmentFactory fragmentFactory) {
            // A string resource title is wrapped in a ResourceTitle, which resolves the text each
            // time it is requested.
            addPage(new ResourceTitle(context, res), fragmentFactory);
            return this;
        }

        public Builder addPage(TitleProvider titleProvider, FragmentFactory fragmentFactory) {
            PageEntry pageEntry = new PageEntry(titleProvider, fragmentFactory);
            pages.add(pageEntry);
            return this;
        }

        public TabPagerAdapter build() {
            // The array is a copy, so pages added to the builder after build do not change the
            // adapter it returned.
            return new TabPagerAdapter(manager, pages.toArray(new PageEntry[pages.size()]));
        }

        public int getPageCount() {
            return pages.size();
        }

        /**
         * Private, so builders are obtained only through TabPagerAdapter.create.
         */
        private Builder(Context context, FragmentManager fragmentManager) {
            this.context = context;
            this.manager = fragmentManager;
        }

        private class ResourceTitle implements TitleProvider {

            private final int resId;
            private final Context context;

            ResourceTitle(Context context, int res) {
                this.context = context;
                resId = res;
            }

            @Override
            public CharSequence getTitle(int position) {
                // A resource id of 0 means no title and gives null.
                return resId == 0 ? null : context.getText(resId);
            }
        }

        /**
         * Receives the page position, so one provider can serve several pages with different
         * titles.
         */
        public interface TitleProvider {
            CharSequence getTitle(int position);
        }
    }
}
