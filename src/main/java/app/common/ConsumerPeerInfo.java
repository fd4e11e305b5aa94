package app.common;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.spbmacademy.courses.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import api.client.ApiClient;
import api.client.ApiResponse;

/**
 * Adds a free store item to the user's library on the server (POST users/library/{action}, the
 * action being addCourse, addBook, addAssessment, addVideo or addPackage), then tells the user.
 * Without an auth token it logs in again first.
 */
public class ConsumerPeerInfo extends AsyncTask<Void, Void, Integer> {
    private final Context context;
    private final boolean noAuthToken;
    private final BookEntity book;
    private final String action;

    public ConsumerPeerInfo(Context context, boolean noAuthToken, BookEntity book, String action) {
        this.context = context;
        this.noAuthToken = noAuthToken;
        this.book = book;
        this.action = action;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        if (noAuthToken)
            ApiClient.ensureLoggedIn();
        Map<String, String> params = new HashMap<>();
        params.put("itemId", book.getBookId());
        try {
            ApiResponse response = ApiClient.post("users/library/" + action, params);
            return response != null ? response.getStatusCode() : AppUtils.DEFAULT_STATUS;
        } catch (IOException e) {
            e.printStackTrace();
            return AppUtils.DEFAULT_STATUS;
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        ApplicationLevel app = ApplicationLevel.getInstance();
        Toast.makeText(context, status == 200
                ? app.getLocalizedFormat(R.string.added_to_library, "added_to_library", book.getTitle())
                : app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
    }
}
