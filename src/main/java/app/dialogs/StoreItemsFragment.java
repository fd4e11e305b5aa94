/*
 * Shows a grid of store items (courses, eBooks, packages, assessments or videos) and opens the
 * matching detail screen on a tap, after logging an analytics event. The arguments pick one of two
 * setups. Search mode starts with an empty adapter and fetches pages from the organisation's
 * filter endpoint on a background task. List mode shows an item list passed in directly. Paging
 * state lives in skip, which each task advances by 12 before its request and which is saved across
 * recreation. The instance is retained across configuration changes while its views are rebuilt.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.SearchActivity;
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.activity.StoreVideoDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.spbmacademy.courses.R;

import api.client.ApiClient;
import api.client.ApiResponse;
import app.adapters.StoreBookAdapter;
import app.common.Analytics2;
import common.AppUtils;
import app.common.SessionUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreItemsFragment extends Fragment implements StoreBookAdapter.BookClickListener {
    Activity activity;
    public String itemType = "";
    /**
     * Offset of the current page. Search mode sets it to -12 so that the first onPreExecute raises
     * it to 0.
     */
    private int skip = 0;
    public ItemsLoadTask loadTask;
    private String queryData = "";
    private String categoryLevel = "";
    private RecyclerView recyclerView;
    private TextView noDataText;
    private StoreBookAdapter adapter;
    private ProgressBar footerProgress;
    private boolean isSearch = false;
    private String searchQuery = "";
    private ApplicationLevel appLevel;
    private SessionUtility session;
    private Bundle arguments;
    private String country;

    public int getSkip() {
        return skip;
    }

    @Override
    public void onBookClick(BookEntity item) {
        // Any failure while building or sending the analytics event is swallowed, so the
        // navigation below still runs.
        try{
            JSONObject jsonObject=new JSONObject();
            Analytics2.AnalyticsKeys keys = Analytics2.AnalyticsKeys.INSTANCE;
            jsonObject.put(keys.bookIdKey(), item.bookId);
            jsonObject.put(keys.sourceKey(),"search_bar");
            // Whether the tap was on a package comes from the fragment's itemType, not from the
            // item.
            jsonObject.put(keys.isPackageKey(),itemType.equalsIgnoreCase("packages"));
            if(item.isProductVariant()) {
                jsonObject.put(keys.productVariantKey(), true);
            }else{
                jsonObject.put(keys.productVariantKey(), false);
            }
            jsonObject.put(keys.orientationKey(),"vertical");
            jsonObject.put(keys.priceKey(),item.getPrice());
            jsonObject.put(keys.categoryKey(), item.getCategory());
            Analytics2.INSTANCE.track(Analytics2.AnalyticsEvents.INSTANCE.eventName(),jsonObject);
        }catch(Exception ex){

        }
        Intent storeIntent = null;
        // Each type opens its own detail screen. Assessments pass the whole entity and the others
        // pass only its web URL id. An unknown type returns without navigating.
        if (itemType.equalsIgnoreCase("courses")) {
            storeIntent = AppUtils.getCourseDetailIntent(activity);
            storeIntent.putExtra("COURSE_WEB_URL", item.getWebUrlId());
        } else if (itemType.equalsIgnoreCase("eBooks")) {
            storeIntent = new Intent(activity, StoreBookDetailActivity.class);
            storeIntent.putExtra("BOOK_WEB_URL", item.getWebUrlId());
        } else if (itemType.equalsIgnoreCase("packages")) {
            storeIntent = new Intent(activity, StorePackageDetailActivity.class);
            storeIntent.putExtra("PACKAGE_URL", item.getWebUrlId());
        } else if (itemType.equalsIgnoreCase("assessments")) {
            storeIntent = new Intent(activity, StoreAssessmentDetailActivity.class);
            storeIntent.putExtra("BOOK_Entity", item);
        } else if (itemType.equalsIgnoreCase("videos")) {
            storeIntent = new Intent(activity, StoreVideoDetailActivity.class);
            storeIntent.putExtra("VIDEO_WEB_URL", item.getWebUrlId());
        } else
            return;
        activity.startActivity(storeIntent);

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        appLevel = ApplicationLevel.getInstance();
        // Country stays null when the session has none, and requests then leave it out.
        session = SessionUtility.getInstance(activity);
        if (session.isCountrySet()) {
            country = session.getCountry();
        }
        // The arguments were captured in onCreateView, which runs before this method.
        if (arguments != null && arguments.containsKey("IS_SEARCH")) {
            isSearch = true;
            // Search starts with an empty filter object, category level 1 and skip -12, which
            // gives a first request at offset 0.
            queryData = new JSONObject().toString();
            categoryLevel = "1";
            skip = -12;
            itemType = arguments.getString("ITEM_TYPE");
            searchQuery = arguments.getString("SEARCH_QUERY");
            adapter = new StoreBookAdapter(activity, new ArrayList<BookEntity>(), this, this);
            recyclerView.setAdapter(adapter);
            // Any earlier task is cancelled before a new one replaces it in loadTask.
            if (loadTask != null)
                loadTask.cancel(true);
            loadTask = new ItemsLoadTask();
            // The thread pool lets this run without waiting behind other AsyncTasks on the default
            // serial executor.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else if (arguments != null && arguments.containsKey("ITEM_LIST")) {
            // List mode shows the given items without a fetch. The query data and level are stored
            // for any later ItemsLoadTask.
            ArrayList<BookEntity> list = (ArrayList<BookEntity>) arguments.getSerializable("ITEM_LIST");
            itemType = arguments.getString("ITEM_TYPE");
            queryData = arguments.getString("OUERY_DATA");
            categoryLevel = arguments.getString("ITEM_LEVEL");
            adapter = new StoreBookAdapter(activity, list, this, this);
            recyclerView.setAdapter(adapter);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps fields such as itemType, queryData and the adapter across
        // configuration changes, while onCreateView and onActivityCreated still run again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.store_items_grid_view, container, false);
        // Restores the paging offset on recreation; a fresh view starts at 0.
        if (savedInstanceState != null) {
            skip = savedInstanceState.getInt("skip");
        } else {
            skip = 0;
        }
        recyclerView = (RecyclerView) rootView.findViewById(R.id.store_items_list);
        footerProgress = (ProgressBar) rootView.findViewById(R.id.store_footer_progress_bar);
        noDataText = (TextView) rootView.findViewById(R.id.no_data_text);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.store_columns_count_list)));
        // Stored here so that onActivityCreated can choose between search and list mode.
        arguments = getArguments();
        return rootView;

    }



    @Override
    public void onDestroyView() {
        if (loadTask != null) {
            // Cancelling prevents onPostExecute from running against views that are being
            // destroyed.
            loadTask.cancel(true);
        }
        super.onDestroyView();
    }

    public class ItemsLoadTask extends AsyncTask<String, String, ArrayList<BookEntity>> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Advances the offset by one page before the request. For example, search starts at
            // -12, so the requests use skip 0, then 12, then 24.
            skip = skip + 12;
            // The search screen is told that a load is running; onPostExecute clears this.
            if (getActivity() instanceof SearchActivity)
                ((SearchActivity) getActivity()).setLoading(true);
        }

        @Override
        protected ArrayList<BookEntity> doInBackground(String... params) {
            ApiResponse response = new ApiResponse("", AppUtils.defaultValue);
            Map<String, String> queryParams = new HashMap<String, String>();
            try {
                String queryObject;
                // restrict results to the app's exam flavour when the package name names one
                if (getResources().getString(R.string.packageName).contains("gate")) {
                    // The filter key is added to a parsed copy, which leaves queryData unchanged.
                    // If queryData fails to parse, the catch below means the request carries no
                    // queryData at all.
                    JSONObject obj1 = new JSONObject(queryData);
                    obj1.put("galridex:resource.galridex:filter1", "gate");
                    queryObject = obj1.toString();
                } else if (getResources().getString(R.string.packageName).contains("mba")) {
                    JSONObject obj1 = new JSONObject(queryData);
                    obj1.put("galridex:resource.galridex:filter1", "mba");
                    queryObject = obj1.toString();
                } else {
                    queryObject = queryData;
                }
                queryParams.put("queryData", queryObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isSearch) {
                queryParams.put("searchQuery", searchQuery);
            }
            queryParams.put("type", itemType);
            // The page size of 12 matches the step that onPreExecute adds to skip.
            queryParams.put("limit", "12");
            queryParams.put("skip", "" + skip);
            queryParams.put("isVerticalFilters", "false");
            queryParams.put("categoryLevel", "" + categoryLevel);
            queryParams.put("apiVersion", "6");
            if(country!=null){
                queryParams.put("country",country);
            }
            try {
                String url = "bs/organizations/" + appLevel.getOrganisationId() + "/subFilters/v3";
                response = ApiClient.get(url, queryParams);

            } catch (IllegalStateException e) {
                e.printStackTrace();
                // A failed request returns null, and onPostExecute reports it with a toast rather
                // than the no-data text.
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            // check error
            ArrayList<BookEntity> items = new ArrayList<>();
            // Returns null when the request itself fails. A non-200 response gives an empty list,
            // and a parse error partway gives the items read so far.
            if (response.getStatusCode() == 200) {
                try {
                    String dataStr = response.getBody();

                    JSONObject jObj = new JSONObject(dataStr);
                    JSONObject subHome = jObj.getJSONObject("sub-home");
                    JSONArray webCatDateArr = subHome.getJSONArray("data");
                    // Courses are parsed with the session and its language. Every other type goes
                    // through the generic book parser together with itemType.
                    if (itemType.equalsIgnoreCase("courses")) {
                        for (int i = 0; i < webCatDateArr.length(); i++) {
                            items.add(AppUtils.parseCourse(session, webCatDateArr.getJSONObject(i),
                                    country,session.getLanguage()));
                        }
                    } else {
                        for (int i = 0; i < webCatDateArr.length(); i++) {
                            JSONObject itemObj = webCatDateArr.getJSONObject(i);
                            items.add(AppUtils.parseBook(itemObj, itemType, country));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<BookEntity> msg) {
            // The fragment may be detached by the time the request finishes; then the results are
            // dropped and no views are touched.
            if (getActivity() == null || !StoreItemsFragment.this.isAdded()) {
                return;
            }
            if (getActivity() instanceof SearchActivity)
                ((SearchActivity) getActivity()).setLoading(false);
            footerProgress.setVisibility(View.GONE);

            if (msg != null) {
                if (msg.size() > 0) {
                    noDataText.setVisibility(View.GONE);
                    // Results are appended, so successive pages build up in the same adapter.
                    adapter.appendBooks(msg);
                } else {
                    // An empty page shows the localized no-data message.
                    noDataText.setText(appLevel.getLocalizedString(R.string.no_data_found,"no_data_found"));
                    noDataText.setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(activity, appLevel.getLocalizedString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_LONG).show();
            }
            // Clears the adapter's static loadingMore flag after each completed load, whatever the
            // result.
            if (StoreBookAdapter.loadingMore) {
                StoreBookAdapter.loadingMore = false;
            }

        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the paging offset is written; onCreateView reads it back when the view is
        // recreated.
        outState.putInt("skip", skip);
    }
}
