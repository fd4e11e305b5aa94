/*
 * Supplies the pages of a tabbed pager from a list of tab titles passed in by the caller. getCount
 * and getPageTitle read that list directly, and getItem picks a fragment for a position by
 * comparing its title with localized strings, so the titles must be those same localized strings
 * for a page to be built. The book and course-description pages get an ITEM_TYPE argument, and
 * only the course-description page also receives the web URL given to the constructor.
 */
package app.adapters;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.spbmacademy.courses.R;

import java.util.ArrayList;

import app.dialogs.AssessmentFragment;
import app.dialogs.AssessmentListFragment;
import app.dialogs.BookstoreBooksFragment;
import app.dialogs.StoreVideosFragment;

public class ItemPagerAdapter extends FragmentPagerAdapter {
    /**
     * Holds the caller's list as given; page count, titles and fragment choice all read it by
     * position.
     */
    private ArrayList<String> tabTitles;
    private final String webUrl;
    private Activity activity;
    private ApplicationLevel appLevel;

    public ItemPagerAdapter(FragmentManager fm, ArrayList<String> tabTitles, Activity activity, String webUrl) {
        super(fm);
        this.activity = activity;
        appLevel = ApplicationLevel.getInstance();
        this.webUrl = webUrl;
        this.tabTitles = tabTitles;
    }


    @Override
    public int getCount() {
        return tabTitles.size();
    }

    /**
     * Each branch compares exactly against the current localized text: a title equal to the
     * localized ebooks string yields a BookstoreBooksFragment with ITEM_TYPE "eBooks", while a
     * title matching none of the five strings returns null.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        Bundle bundle = new Bundle();

        if (tabTitles.get(position).equals(appLevel.getLocalizedString(R.string.courses, "courses"))) {
            fragment = new BookstoreBooksFragment();
            bundle.putString("ITEM_TYPE", "courses");
            fragment.setArguments(bundle);
            return fragment;
        } else if (tabTitles.get(position).equals(appLevel.getLocalizedString(R.string.ebooks, "ebooks"))) {
            fragment = new BookstoreBooksFragment();
            bundle.putString("ITEM_TYPE", "eBooks");
            fragment.setArguments(bundle);
            return fragment;
        } else if (tabTitles.get(position).equals(appLevel.getLocalizedString(R.string.STORE_ASSESSMENTS_TAB, "STORE_ASSESSMENTS_TAB"))) {
            fragment = new AssessmentListFragment();
            return fragment;
        } else if (tabTitles.get(position).equals(appLevel.getLocalizedString(R.string.videos, "videos"))) {
            fragment = new StoreVideosFragment();
            return fragment;
        } else if (tabTitles.get(position).equals(appLevel.getLocalizedString(R.string.coursedescription, "coursedescription"))) {
            fragment = new AssessmentFragment();
            bundle.putString("ITEM_TYPE", "packages");
            bundle.putString("ITEM_WEB_URL", webUrl);
            fragment.setArguments(bundle);
            return fragment;
        } else {
            return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles.get(position);
    }
}
