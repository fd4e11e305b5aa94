/*
 * Shows the annotations saved for one book, fetched from the server, and lets the user delete one
 * or jump to it. onActivityCreated reads the book id from the arguments and starts
 * FetchAnnotationsTask, whose result is parsed on the UI thread into the annotations list that the
 * adapter reads directly. Each row's delete button runs DeleteAnnotationTask, which removes the
 * row and tells the host activity. Tapping a row returns its location to the host and finishes it.
 * onCreateView must have run before onActivityCreated, because both use the progress bar it finds.
 */
package app.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.AnnotationsActivity2;
import com.galridex.reader.entities.AnnotationEntity;
import com.spbmacademy.courses.R;

import app.common.AppUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.client.ApiClient;
import api.client.ApiResponse;

public class AnnotationsFragment extends Fragment {

    private RecyclerView recyclerView;
    private AnnotationAdapter adapter;
    /**
     * Holds the fetch in flight; a new fetch cancels it, and onDestroyView cancels it too.
     */
    private FetchAnnotationsTask fetchTask;
    private String bookId;
    private Context context;
    /**
     * The adapter reads this field on every count and bind, so refilling it and then calling
     * notifyDataSetChanged is enough to redraw the list.
     */
    private ArrayList<AnnotationEntity> annotations = new ArrayList<>();
    private ProgressBar progressBar;
    private TextView noDataMessage;
    private DeleteAnnotationTask deleteTask;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle extras = this.getArguments();

        // Without arguments bookId stays null and is still used to build the request path.
        if (extras != null)
            bookId = extras.getString("BOOK_ID_EXIST");

        // If the list already holds items, the fragment instance outlived a view rebuild, so it
        // skips the request and only hides the spinner.
        if (annotations.size() == 0)
            fetchAnnotations();
        else
            progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the network check, the layout manager and toasts, including those shown from
        // task callbacks.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.annotations_fragment, container, false);

        noDataMessage = view.findViewById(R.id.no_data_message);
        recyclerView = view.findViewById(R.id.annotations_recycler_view);
        progressBar = view.findViewById(R.id.annotation_progress_bar);
        RecyclerView.LayoutManager layoutMan = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutMan);
        adapter = new AnnotationAdapter();
        recyclerView.setAdapter(adapter);

        return view;
    }

    private void fetchAnnotations() {
        // Only one fetch runs at a time; a cancelled AsyncTask calls onCancelled instead of
        // onPostExecute, so its result never reaches the list.
        if (fetchTask != null)
            fetchTask.cancel(true);
        fetchTask = new FetchAnnotationsTask();
        fetchTask.execute();
    }

    @Override
    public void onDestroyView() {
        // Cancels pending tasks so their callbacks do not touch the progress bar or list views
        // after the view is gone.
        if (fetchTask != null)
            fetchTask.cancel(true);
        if (deleteTask != null)
            deleteTask.cancel(true);
        super.onDestroyView();
    }

    /**
     * Expects an object with a "data" array and throws JSONException if it is missing. An empty
     * array leaves the current list untouched.
     */
    private void parseAnnotations(String s) throws JSONException {
        JSONArray jArray = new JSONObject(s).getJSONArray("data");

        if (jArray != null && jArray.length() > 0) {

            // Cleared in place so the adapter keeps reading the same list object.
            if (annotations != null && annotations.size() > 0)
                annotations.clear();
            else
                annotations = new ArrayList<AnnotationEntity>();

            // Parses timestamps with milliseconds and a literal trailing Z, read as UTC.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            for (int i = 0; i < jArray.length(); i++) {
                AnnotationEntity annotation = new AnnotationEntity();
                JSONObject jObj = jArray.getJSONObject(i);

                // Every annotation gets the same fixed color string.
                annotation.setColor("fee087");

                // The timestamp sits in the "$date" field of a nested "createdDate" object.
                JSONObject createdDateObj = jObj.getJSONObject("createdDate");
                annotation.setCreatedDate(AppUtils.formatDate(createdDateObj.getString("$date"), dateFormat));
                annotation.setId(jObj.getString("_id"));
                annotation.setSectionId(jObj.getString("documentId"));
                // Segments are kept as the raw JSON text of the array and passed on unparsed in
                // openAnnotation.
                annotation.setSegments(jObj.getJSONArray("segments").toString());
                annotation.setSelectedText(jObj.getString("selected-text"));

                // The presence of "post-text" is what marks an entry as a note; otherwise only its
                // selected text is shown.
                if (jObj.has("post-text")) {
                    annotation.setIsNote(true);
                    annotation.setPostText(jObj.getString("post-text"));
                } else
                    annotation.setIsNote(false);

                annotations.add(annotation);
            }
        }
    }

    private class FetchAnnotationsTask extends AsyncTask<Void, Void, String> {

        /**
         * These fields pass the outcome from doInBackground to onPostExecute, which changes status
         * further.
         */
        String status = "";
        String body = "";

        @Override
        protected String doInBackground(Void... params) {

            // The local variable shadows the field and is copied into it at the end.
            String status = "false";

            if (AppUtils.isNetworkAvailable(context)) {

                // Used when the request throws. Its empty body fails the auth check and its
                // default status code fails the 200 check, so status stays "false".
                ApiResponse resp = new ApiResponse("", AppUtils.DEFAULT_STATUS);

                Map<String, String> apiParams = new HashMap<String, String>();
                // Requests a single page: at most 200 entries, starting at offset 0.
                apiParams.put("limit", "200");
                apiParams.put("skip", "0");

                try {
                    resp = ApiClient.get("activities/books/" + bookId, apiParams);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    status = "false";
                } catch (IOException e) {
                    e.printStackTrace();
                    status = "false";
                }

                // The server rejects an expired or invalid session with this message.
                if (resp.getBody().equals("Auth token do not match")) {
                    status = "Auth token do not match";
                } else if (resp.getStatusCode() == 200) {
                    // Any status other than 200 leaves status as "false", which is shown as the
                    // generic error. The body is parsed in onPostExecute, on the thread the list
                    // is laid out on.
                    body = resp.getBody();
                    status = "parse";
                }

            } else
                status = "no_internet";

            this.status = status;
            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);

            // "parse" becomes "true" or "no_data". If parsing fails midway, entries added before
            // the failure stay and still count as "true".
            if (status.equals("parse")) {
                try {
                    parseAnnotations(body);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (annotations.size() > 0)
                    status = "true";
                else
                    status = "no_data";
            }

            // A mismatched token logs the user out and closes the host activity, leaving the list
            // unchanged.
            if (status.equals("Auth token do not match")) {
                cancel(true);
                AppUtils.logout(context);
                getActivity().finish();
                return;
            } else if (status.equals("true")) {
                adapter.notifyDataSetChanged();
            } else if (!status.equals("no_data")) {
                String msg;

                if (status.equals("no_internet"))
                    msg = getString(R.string.nointernet);
                else
                    msg = getResources().getString(R.string.somethingwentwrong);

                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                return;
            }

            updateEmptyView();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Has no list of its own; it reads the fragment's annotations field.
     */
    private class AnnotationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return annotations.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((AnnotationViewHolder) holder).bind(annotations.get(position), position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.annotation_item_view, parent, false);
            return new AnnotationViewHolder(view);
        }
    }

    private class AnnotationViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView text;
        private TextView date;
        private Button deleteButton;
        public AnnotationViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.annotation_icon);
            text = itemView.findViewById(R.id.annotation_text);
            date = itemView.findViewById(R.id.annotation_date);
            deleteButton = itemView.findViewById(R.id.annotation_delete_btn);

        }

        /**
         * The click listeners capture this entity and the position at bind time. Delete later
         * removes the list entry at that index.
         */
        public void bind(AnnotationEntity entity, int position) {

            if (entity.isNote()) {
                icon.setImageResource(2131232138);
                text.setText(entity.getPostText());
            } else {
                icon.setImageResource(2131231949);
                text.setText(entity.getSelectedText());
            }

            date.setText(entity.getCreatedDate());
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteAnnotation(entity.getId(), position);
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAnnotation(entity);
                }
            });
        }
    }

    /**
     * The constructor receives the list index to remove; doInBackground receives the annotation id
     * as its first parameter.
     */
    private class DeleteAnnotationTask extends AsyncTask<String, Void, String> {

        int position;
        String annotationId;

        public DeleteAnnotationTask(int position) {
            this.position = position;
        }

        @Override
        protected String doInBackground(String... params) {
            ApiResponse resp = new ApiResponse("", AppUtils.DEFAULT_STATUS);
            Map<String, String> apiParams = new HashMap<String, String>();
            // Saved so onPostExecute can pass the id to the host activity.
            this.annotationId = params[0];

            try {
                // The id goes in the path; the body parameters are empty.
                resp = ApiClient.post("activities/" + params[0] + "/delete", apiParams);
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            // An exception leaves the default response, which reports failure.
            if (resp.getStatusCode() == 200)
                return "true";
            else
                return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progressBar.setVisibility(View.GONE);

            String msg = "";

            if (result.equalsIgnoreCase("true")) {
                // Removes by the stored index, then shows the empty message if that was the last
                // entry. The cast requires the host to be an AnnotationsActivity2.
                annotations.remove(position);
                updateEmptyView();
                adapter.notifyDataSetChanged();
                msg = "Annotation removed.";

                ((AnnotationsActivity2)getActivity()).onAnnotationDeleted(annotationId);
            } else
                msg = getString(R.string.somethingwentwrong);

            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void deleteAnnotation(String annotationId, int position) {
        // A newer delete cancels a pending one, so only the latest tap is reported.
        if (deleteTask != null)
            deleteTask.cancel(true);
        deleteTask = new DeleteAnnotationTask(position);
        // Runs on the thread pool executor, so it is not queued behind a fetch running on the
        // default serial executor.
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, annotationId);
    }

    /**
     * Returns result code 1 with the section id as "GO_TO_PAGE", adds "SEGMENTS" only when present
     * and non-empty, then closes the host.
     */
    public void openAnnotation(AnnotationEntity entity) {
        Intent result = new Intent();
        result.putExtra("GO_TO_PAGE", entity.getSectionId());

        if (entity.getSegments() != null && !entity.getSegments().isEmpty())
            result.putExtra("SEGMENTS", entity.getSegments());

        getActivity().setResult(1, result);
        getActivity().finish();
    }

    public void updateEmptyView() {
        // Shows the no-data message whenever the list is null or empty.
        if (this.annotations != null && this.annotations.size() > 0)
            noDataMessage.setVisibility(View.GONE);
        else
            noDataMessage.setVisibility(View.VISIBLE);
    }

}
