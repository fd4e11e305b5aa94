package app.dialogs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.galridex.reader.activity.StorePackageDetailActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import api.client.ApiClient;
import api.client.ApiResponse;

/** The assessments tab of a store package (StorePackageDetailActivity.packageId): their titles. */
public class AssessmentListFragment extends Fragment {
    private final String packageId = StorePackageDetailActivity.packageId;
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(requireContext());
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        new AsyncTask<Void, Void, ArrayList<String>>() {
            @Override
            protected ArrayList<String> doInBackground(Void... voids) {
                ArrayList<String> titles = new ArrayList<>();
                try {
                    ApiResponse response = ApiClient.get("packages/" + packageId + "/assessments", new HashMap<>());
                    org.json.JSONArray data = new org.json.JSONObject(response.getBody()).getJSONArray("data");
                    for (int i = 0; i < data.length(); i++)
                        titles.add(data.getJSONObject(i).optString("title"));
                } catch (IOException | org.json.JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                return titles;
            }

            @Override
            protected void onPostExecute(ArrayList<String> titles) {
                adapter.addAll(titles);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return list;
    }
}
