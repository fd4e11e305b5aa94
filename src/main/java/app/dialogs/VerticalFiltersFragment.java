package app.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.spbmacademy.courses.R;

import java.util.ArrayList;

/**
 * The categories tab of a store category: its sub-categories with their item counts
 * (ITEM_VRT_LIST); a tap opens the next level (ITEM_LEVEL) below the breadcrumb (BREAD_CRUM).
 */
public class VerticalFiltersFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        ArrayList<StoreCategoryEntity> categories = (ArrayList<StoreCategoryEntity>) args.getSerializable("ITEM_VRT_LIST");
        ArrayList<String> titles = new ArrayList<>();
        for (StoreCategoryEntity category : categories)
            titles.add(ApplicationLevel.getInstance().getLocalizedFormat(R.string.category_count, "category_count",
                    category.getTitle(), category.getCount()));
        ListView list = new ListView(requireContext());
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(requireContext(), StoreCategoryActivity.class);
            intent.putExtra("ITEM_TYPE", args.getString("ITEM_TYPE"));
            intent.putExtra("ITEM_TITLE", categories.get(position).getTitle());
            intent.putExtra("ITEM_LEVEL", args.getInt("ITEM_LEVEL"));
            intent.putExtra("QUERY_DATA", args.getString("QUERY_DATA"));
            intent.putStringArrayListExtra("BREAD_CRUM", new ArrayList<>(args.getStringArrayList("BREAD_CRUM")));
            startActivity(intent);
        });
        return list;
    }
}
