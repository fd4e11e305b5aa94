/*
 * Shows, in a grid, the videos of the package whose id StorePackageDetailActivity holds in a
 * static field when this fragment is created. onActivityCreated loads the session country, builds
 * the adapter over the static videos list and starts VideoLoadTask only if that list is empty. The
 * task parses the response into its own list in the background and merges it into the shared list
 * on the UI thread. onDestroyView empties the shared list, so the next view reloads from the
 * server.
 */
package app.dialogs;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.spbmacademy.courses.R;

import app.adapters.VideosAdapter;

import app.common.SessionUtility;
import app.common.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.client.ApiClient;
import api.client.ApiResponse;

public class StoreVideosFragment extends Fragment implements VideosAdapter.Listener {

    // Shared across instances; cleared when the view is destroyed.
    public static ArrayList<BookEntity> videos = new ArrayList<>();
    private RecyclerView recyclerView;
    private VideosAdapter adapter;
    public Activity activity;
    public ProgressBar progressBar;
    VideoLoadTask loadTask;
    /**
     * Copied once when the fragment instance is created, not when the view is built.
     */
    String packageId = StorePackageDetailActivity.packageId;
    private SessionUtility session;
    private String country;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When no country is set, country stays null and the request omits it.
        this.session = SessionUtility.getInstance(activity);
        if (session.isCountrySet())
            country = this.session.getCountry();

        // The adapter gets the shared static list.
        adapter = new VideosAdapter(activity, videos, this);
        recyclerView.setAdapter(adapter);

        // A non-empty shared list means another view already loaded it, so only the spinner is
        // hidden.
        if (videos.size() == 0) {
            loadTask = new VideoLoadTask();
            loadTask.execute(packageId);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_videos_grid_layout, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.videos_gridview);
        progressBar = view.findViewById(R.id.video_progress_bar);
        // The column count comes from resources, so it can differ by screen configuration.
        int videoColumnCount = getResources().getInteger(R.integer.video_columns_count_extra);
        recyclerView.setLayoutManager(new GridLayoutManager(this.getActivity(), videoColumnCount));

        return view;
    }

    @Override
    public void onDestroyView() {
        this.recyclerView = null;
        // Emptying the shared list makes the next onActivityCreated fetch again.
        videos.clear();
        if (loadTask != null)
            loadTask.cancel(true);

        super.onDestroyView();
    }

    private class VideoLoadTask extends AsyncTask<String, Void, String> {

        /**
         * Filled off the UI thread, so the shared list is changed only in onPostExecute.
         */
        private final ArrayList<BookEntity> loaded = new ArrayList<>();

        @Override
        protected String doInBackground(String... params) {
            ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_STATUS);
            Map<String, String> apiParams = new HashMap<>();

            // The country is sent as a query parameter so the server can adapt entries to it;
            // parseBook receives it as well.
            if (country != null)
                apiParams.put("country", country);

            try {
                response = ApiClient.get("/packages/" + params[0] + "/videos", apiParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A thrown request or a status other than 200 leaves loaded empty. A JSON failure
            // keeps the entries parsed before it.
            if (response.getStatusCode() == 200) {
                try {
                    JSONArray jArray = new JSONObject(response.getBody()).getJSONArray("data");

                    BookEntity entity;
                    for (int i = 0; i < jArray.length(); i++) {
                        entity = AppUtils.parseBook(jArray.getJSONObject(i), "videos", country);
                        loaded.add(entity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The result string is unused; the outcome travels through loaded.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // Appends to whatever the shared list holds; the adapter is refreshed only when
            // something is there.
            videos.addAll(loaded);

            if (videos != null && videos.size() > 0)
                adapter.updateItems(videos);

        }

    }

    @Override
    public void onBookSelected(BookEntity bookEntity) {

    }
}
