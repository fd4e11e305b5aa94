/*
 * Checks a user against the server off the main thread. doInBackground posts an empty map to
 * "users/<first>/<second>", built from the first two execute arguments. It returns "true" on HTTP
 * 200, "false" otherwise, or "no_internet" with no network. onPostExecute shows a toast only on
 * failure, with a separate message for no connection, and reports nothing on success.
 */
package app.common;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.spbmacademy.courses.R;

import java.io.IOException;
import java.util.HashMap;

import api.client.ApiClient;
import api.client.ApiResponse;

public class UserExistsTask extends AsyncTask<String, Void, String> {

    private final Context context;

    public UserExistsTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... param) {
        if (AppUtils.isNetworkAvailable(context)) {
            // Stays in place when post throws, so a failed call is judged by this default
            // response's status.
            ApiResponse apiResponse = new ApiResponse("", AppUtils.defaultMessage);
            HashMap<String, String> params = new HashMap<>();
            try {
                // execute needs at least two strings; with fewer, param[1] throws
                // ArrayIndexOutOfBoundsException on the background thread.
                apiResponse = ApiClient.post("users/" + param[0] + "/" + param[1], params);
            } catch (IOException e) {
                e.printStackTrace();
            }
            int status = apiResponse.getStatusCode();
            if (status == 200) {
                return "true";
            }
            else {
                return "false";
            }
        } else {
            return "no_internet";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
        if (!result.equalsIgnoreCase("true")) {
            if (result.equalsIgnoreCase("no_internet")) {
                Toast.makeText(context, applicationLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }
        }
    }
}
