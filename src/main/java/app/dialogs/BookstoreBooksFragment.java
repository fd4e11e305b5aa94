/*
 * Lists the courses or eBooks of one store package in a grid, fetched from the server on a
 * background task. The package id is read from a static field of the package detail activity when
 * the fragment is constructed. The ITEM_TYPE argument picks both the endpoint and how each JSON
 * entry is mapped. Results go into a static list that is handed to the adapter. An already filled
 * list is reused without a request, and it is cleared when the view is destroyed, so a new view
 * fetches again.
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

import api.client.ApiClient;
import api.client.ApiResponse;
import app.adapters.BookListAdapter;
import common.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookstoreBooksFragment extends  Fragment {

    public Activity activity;
    /**
     * Static, so it outlives any one fragment instance; onActivityCreated treats a non-empty list
     * as already loaded and skips the request.
     */
    public static ArrayList<BookEntity> books = new ArrayList<>();
    LoadBooksTask loadTask;
    public RecyclerView recyclerView;
    private BookListAdapter adapter;
    public ProgressBar progressBar;
    private String itemType;
    /**
     * Captured when the fragment object is created, so a later change to the activity's static
     * package id does not reach this fragment.
     */
    String packageId = StorePackageDetailActivity.packageId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null && bundle.containsKey("ITEM_TYPE")) {
            itemType = bundle.getString("ITEM_TYPE");
        }
        // The adapter receives the shared list itself, and the same list is passed again to
        // setBooks after loading.
        adapter = new BookListAdapter(activity, books,itemType);
        recyclerView.setAdapter(adapter);
        // An empty list starts a fetch, and the progress bar stays visible until onPostExecute
        // hides it; otherwise the cached entries are shown at once.
        if (books.size() ==0) { // load items
            loadTask = new LoadBooksTask();
            loadTask.execute(packageId);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for building the adapter in onActivityCreated, which runs after attach.
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.bookstore_books_fragment, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.bs_books_gridview);
        progressBar = (ProgressBar)rootView.findViewById(R.id.bookstore_progress_bar);
        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.assessment_catagory_columns)));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        recyclerView = null;
        // Clearing the shared list is what makes the next onActivityCreated fetch again.
        // Cancelling the task means its onPostExecute is not called on a view that is going away.
        books.clear();
        if(loadTask!=null) {
            loadTask.cancel(true);
        }
        super.onDestroyView();
    }

    /**
     * Collects entities into a task-local list on the background thread. They are copied into the
     * static list and the adapter is told in onPostExecute.
     */
    private class LoadBooksTask extends AsyncTask<String, Void, String> {

        private final ArrayList<BookEntity> loaded = new ArrayList<>();

        @Override
        protected String doInBackground(String... params) {
            ApiResponse response = new ApiResponse("", AppUtils.defaultValue);
            String url = null;
            HashMap<String, String> queryParams = new HashMap<>();

            // Courses and eBooks use different package sub-paths, each built from the package id
            // passed to execute.
            if (itemType.equalsIgnoreCase("courses")) {
                url = "/packages/" + params[0] + "/courses";
            } else if (itemType.equalsIgnoreCase("eBooks")) {
                url = "/packages/" + params[0] + "/books";
            }

            try {
                // If the request throws, response remains the object created above, and its status
                // code alone decides whether anything is parsed.
                response = ApiClient.get(url, queryParams);

            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // check error
            if (response.getStatusCode() == 200) {
                try {
                    String dataStr = response.getBody();

                    // Expects an object with a data array; each entry holds a resource object
                    // whose title is required.
                    JSONObject webCatDateJObj = new JSONObject(dataStr);
                    JSONArray webCatDateArr = webCatDateJObj.getJSONArray("data");
                    for (int i = 0; i < webCatDateArr.length(); i++) {
                        BookEntity bookEntity = new BookEntity();
                        JSONObject jArrItem = webCatDateArr.getJSONObject(i);
                        JSONObject galridexResJObj = jArrItem.getJSONObject("galridex:resource");
                        String title = galridexResJObj.getString("galridex:title");
                        bookEntity.setTitle(title);


                        // Courses take their id from the entry's own _id and put the subject
                        // category in the publisher slot. eBooks take the resource's id and carry
                        // authors and publisher. Both build the cover URL from that same id.
                        if (itemType.equalsIgnoreCase("courses")) {
                            bookEntity.setBookId(jArrItem.getString("_id"));
                            String subject = galridexResJObj.optString("galridex:subject-category", "");
                            bookEntity.setPublisher(subject);
                            String thumbnailUrl = "https://courses-portal.example/readerapi/courses/" + jArrItem.getString("_id") + "/cover";
                            bookEntity.setThumbnailUrl(thumbnailUrl);
                        } else if (itemType.equalsIgnoreCase("eBooks")) {
                            bookEntity.setBookId(galridexResJObj.getString("id"));
                            String authors = galridexResJObj.optString("galridex:authors", "");
                            String publisher = galridexResJObj.optString("galridex:publisher", "");
                            bookEntity.setAuthor(authors);
                            bookEntity.setPublisher(publisher);
                            String thumbnailUrl = "https://courses-portal.example/readerapi/books/" + galridexResJObj.getString("id") + "/cover";
                            bookEntity.setThumbnailUrl(thumbnailUrl);
                        }
                        // Every entry in a package listing gets the price "0".
                        bookEntity.setPrice("0");

                        loaded.add(bookEntity);
                    }
                } catch (JSONException e) {
                    // A parse error stops the loop, but entries already added to loaded are kept
                    // and still shown.
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);
            // Runs on the main thread, so updating views and the shared list here does not race
            // with the UI.
            progressBar.setVisibility(View.GONE);
            // Appends rather than replaces; because the fetch only starts when the list is empty,
            // this fills it once per view.
            books.addAll(loaded);
            if(books !=null && books.size()> 0) {
                adapter.setBooks(books);
            }
        }
    }

}
