/*
 * Loads the blocked-users list off the main thread. doInBackground posts an empty parameter map to
 * "users/blocked" and returns the body on HTTP 200, "false" on any other status, or "no_internet"
 * when no network is found. onPostExecute then turns the body into a BlockedUsersList with Gson
 * and hands it to the callback given to the constructor.
 */
package app.common;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.models.BlockedUsersList;
import com.spbmacademy.courses.R;

import java.io.IOException;
import java.util.HashMap;

import api.client.ApiClient;
import api.client.ApiResponse;

public class BlockedUsersTask extends AsyncTask<String, Void, String> {

    private final Context context;

    BlockedUsersCallback callback;

    public BlockedUsersTask(Context context, BlockedUsersCallback callback) {
        this.context = context;
        this.callback = callback;

    }

    @Override
    protected String doInBackground(String... param) {
        if (AppUtils.isNetworkAvailable(context)) {
            // Kept when post throws IOException, so the status check below reads this default
            // object instead of a null reference.
            ApiResponse apiResponse = new ApiResponse("", AppUtils.defaultMessage);
            HashMap<String, String> params = new HashMap<>();
            try {
                apiResponse = ApiClient.post("users/blocked", params);

            } catch (IOException e) {
                e.printStackTrace();
            }
            int status = apiResponse.getStatusCode();
            if (status == 200) {
                return apiResponse.getBody();
            }
            // Every non-200 status collapses to "false", including one left over from a failed
            // call.
            return "false";
        }
        return "no_internet";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
        // Every result except "false" and "no_internet" is passed to the JSON parse. Both of
        // those show the error toast.
        if (!result.equalsIgnoreCase("false") && !result.equalsIgnoreCase("no_internet")) {
            try {
                BlockedUsersList list = new com.google.gson.Gson().fromJson(result, BlockedUsersList.class);
                callback.onLoaded(list);
            } catch (com.google.gson.JsonSyntaxException e) {
                e.printStackTrace();
            }


        } else {
            Toast.makeText(context, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
        }
    }

    public interface BlockedUsersCallback {
        void onLoaded(BlockedUsersList list);
    }
}
