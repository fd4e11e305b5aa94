/*
 * Builds the store's tab pages from the store tab name and session feature flags, and hands each
 * page the current search query. The constructor calls buildTabs once, so the title list is fixed
 * for the adapter's life, while updateSearch swaps the query and assessment id and asks the pager
 * to redo its pages. getItem chooses the fragment first by store tab and then, for the general
 * store, by the position's title. For the community tab, setBundle has to be called before pages
 * are made, since that bundle object itself is given to the fragment.
 */
package app.adapters;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.spbmacademy.courses.R;

import app.common.SessionUtility;
import app.dialogs.AssessmentsFragment;
import app.dialogs.CommunityFragment;
import app.dialogs.AffiliateLinksFragment;
import app.dialogs.CoursesFragment;
import app.dialogs.StoreItemsFragment;
import tabs.StoreTab;

import java.util.ArrayList;

public class StorePagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<String> tabTitles;
    private final Activity activity;
    private String searchQuery;
    private Bundle bundle;
    private final String storeTab;
    private final ApplicationLevel appLevel;
    private String assessmentId;

    public StorePagerAdapter(FragmentManager fm, Activity activity, String searchQuery, String storeTab) {
        super(fm);
        this.activity = activity;
        this.searchQuery = searchQuery;
        this.storeTab = storeTab;
        appLevel = ApplicationLevel.getInstance();
        buildTabs();
    }

    /**
     * Community, affiliate and bookmarks are checked first, case-insensitively against the enum
     * names, and each gets exactly one title; a courses-only store gets only the courses tab;
     * otherwise each enabled feature adds its tab in the fixed order ebooks, assessments, videos,
     * packages, so with no features enabled the list is empty and the pager shows no pages.
     */
    private void buildTabs() {
        SessionUtility sessionUtility = SessionUtility.getInstance(activity);

        tabTitles = new ArrayList<>();

        if (storeTab.equalsIgnoreCase(StoreTab.COMMUNITY.name())) {
            tabTitles.add(appLevel.getLocalizedString(R.string.publicforum, "publicforum"));
        } else if (storeTab.equalsIgnoreCase(StoreTab.AFFILIATE.name())) {
            tabTitles.add(appLevel.getLocalizedString(R.string.affiliatelinks, "affiliatelinks"));
        } else if (storeTab.equalsIgnoreCase(StoreTab.BOOKMARKS.name())) {
            tabTitles.add(appLevel.getLocalizedString(R.string.bookmarks, "bookmarks"));
        } else if (sessionUtility.isCoursesOnlyStore()) {
            tabTitles.add(appLevel.getLocalizedString(R.string.courses, "courses"));
        } else {
            if (sessionUtility.isFeatureEnabled("storeEbooks")) {
                tabTitles.add(appLevel.getLocalizedString(R.string.ebooks, "ebooks"));
            }

            if (sessionUtility.isFeatureEnabled("storeAssessments")) {
                tabTitles.add(appLevel.getLocalizedString(R.string.STORE_ASSESSMENTS_TAB, "STORE_ASSESSMENTS_TAB"));
            }

            if (sessionUtility.isFeatureEnabled("storeVideos")) {
                tabTitles.add(appLevel.getLocalizedString(R.string.videos, "videos"));
            }

            if (sessionUtility.isFeatureEnabled("storePackages")) {
                tabTitles.add(appLevel.getLocalizedString(R.string.packages, "packages"));
            }


        }


    }

    public void setAssessmentId(String assessmentId) {
        this.assessmentId = assessmentId;
    }

    @Override
    public int getCount() {
        return tabTitles.size();
    }

    @Override
    public Fragment getItem(int position) {
        Bundle bundle = new Bundle();
        Fragment fragment;
        if (storeTab.equalsIgnoreCase(StoreTab.COMMUNITY.name())) {
            fragment = new CommunityFragment();
            // The community page uses the bundle from setBundle instead of the fresh one, so the
            // search keys below are written into that shared object.
            bundle = this.bundle;
        } else if (storeTab.equalsIgnoreCase(StoreTab.AFFILIATE.name())) {
            fragment = new AffiliateLinksFragment();
            bundle.putBoolean("IS_LINK", true);
            fragment.setArguments(bundle);
        } else if (storeTab.equalsIgnoreCase(StoreTab.BOOKMARKS.name())) {
            fragment = new AssessmentsFragment();
            bundle.putString("ASSESSMENT_id", assessmentId);
            fragment.setArguments(bundle);
        } else {
            // StoreItemsFragment is the default for the general store and is replaced only for the
            // courses title; a title matching none of the five strings keeps it with no ITEM_TYPE
            // set.
            fragment = new StoreItemsFragment();
            if (tabTitles.get(position).equals(appLevel.getLocalizedString(R.string.courses, "courses"))) {
                fragment = new CoursesFragment();
                bundle.putString("ITEM_TYPE", "courses");
            } else if (tabTitles.get(position).equals(appLevel.getLocalizedString(R.string.ebooks, "ebooks"))) {
                bundle.putString("ITEM_TYPE", "eBooks");
            } else if (tabTitles.get(position).equals(appLevel.getLocalizedString(R.string.STORE_ASSESSMENTS_TAB, "STORE_ASSESSMENTS_TAB"))) {
                bundle.putString("ITEM_TYPE", "assessments");
            } else if (tabTitles.get(position).equals(appLevel.getLocalizedString(R.string.videos, "videos"))) {
                bundle.putString("ITEM_TYPE", "videos");
            } else if (tabTitles.get(position).equals(appLevel.getLocalizedString(R.string.packages, "packages"))) {
                bundle.putString("ITEM_TYPE", "packages");
            }
        }
        // Every page, whatever its branch, gets IS_SEARCH true and the query held at the moment
        // the page is built.
        bundle.putBoolean("IS_SEARCH", true);
        bundle.putString("SEARCH_QUERY", searchQuery);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returning POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
     * which is how updateSearch gets the new query and assessment id into fresh fragments.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles.get(position);
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Only the query and assessment id change; the tab titles stay as built in the constructor.
     */
    public void updateSearch(String searchQuery, String assessmentId) {
        this.searchQuery = searchQuery;
        this.assessmentId = assessmentId;
        notifyDataSetChanged();
    }
}
