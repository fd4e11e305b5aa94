/*
 * Supplies the pages of a course view pager. There is a single page, titled with the localized
 * course-description string, that shows an AssessmentFragment loaded with the web URL given at
 * construction. getCount follows the one-entry titles list, so only position 0 is ever requested.
 */
package app.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.spbmacademy.courses.R;

import java.util.ArrayList;

import app.dialogs.AssessmentFragment;

public class CoursePagerAdapter extends FragmentPagerAdapter {

    private ArrayList<String> titles = new ArrayList<>();
    private String webUrl;

    public CoursePagerAdapter(FragmentManager fm, String webUrl) {
        super(fm);
        this.webUrl = webUrl;
        titles.add(ApplicationLevel.getInstance().getLocalizedString(R.string.coursedescription, "coursedescription"));
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 gets a new fragment whose arguments mark it as the assessments view and carry
        // the web URL. Any other position yields null.
        if(position == 0) {
            Fragment newFragment = new AssessmentFragment();
            Bundle bundle = new Bundle();
            bundle.putString("ITEM_TYPE", "assessments");
            bundle.putString("ITEM_WEB_URL", webUrl);
            newFragment.setArguments(bundle);
            return newFragment;
        }else {
            return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
