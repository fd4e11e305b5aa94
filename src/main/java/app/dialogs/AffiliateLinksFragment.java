package app.dialogs;

import android.os.Bundle;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;

import app.common.ShareHelper;

/**
 * An affiliate's links (IS_LINK): the store's courses matching the search; a tap shares the
 * course's link carrying the affiliate's id instead of opening it.
 */
public class AffiliateLinksFragment extends StoreItemsFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requireArguments().putString("ITEM_TYPE", "courses");
    }

    @Override
    public void onBookClick(BookEntity item) {
        ApplicationLevel app = ApplicationLevel.getInstance();
        new ShareHelper().share(activity, "https://" + app.getOrgDomainName() + "/courses/" + item.getWebUrlId() + "?affiliateId=" + app.getUserId());
    }
}
