package app.dialogs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.HashMap;

import api.client.ApiClient;
import api.client.ApiResponse;

/**
 * The description tab of a store item: the description of the item of type ITEM_TYPE
 * (assessments, packages...) whose web URL is ITEM_WEB_URL, from {type}/description/{url}.
 */
public class AssessmentFragment extends Fragment {
    private TextView description;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(requireContext());
        description = new TextView(requireContext());
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        description.setPadding(pad, pad, pad, pad);
        scroll.addView(description);
        new DescriptionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                requireArguments().getString("ITEM_TYPE"), requireArguments().getString("ITEM_WEB_URL"));
        return scroll;
    }

    private class DescriptionTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            try {
                ApiResponse response = ApiClient.get(args[0] + "/description/" + args[1], new HashMap<>());
                if (response != null && response.getStatusCode() == 200)
                    return new org.json.JSONObject(response.getBody()).getJSONObject("data").optString("description");
            } catch (IOException | org.json.JSONException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String text) {
            if (description != null)
                description.setText(text);
        }
    }

    @Override
    public void onDestroyView() {
        description = null;
        super.onDestroyView();
    }
}
