/*
 * Posts an abuse report for a feed post off the main thread and maps the outcome to UI feedback.
 * doInBackground puts its first argument in the path and sends an optional course id, a reason and
 * the user id as form fields. It returns "true", "false", "no_internet" or the auth-mismatch body
 * through a single return. onPostExecute switches on that code on the main thread to show a
 * non-cancelable success dialog, report the mismatch and finish the activity, or show a toast.
 */
package app.common;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.spbmacademy.courses.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import api.client.ApiClient;
import api.client.ApiResponse;
import app.dialogs.ReportBlockDialogFragment;

public class ReportPostTask extends AsyncTask<String, Void, String> {

    private final Context context;

    public ReportPostTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {

        // Index 0 is read always and indices 1 and 2 when a network is up, so fewer than three
        // arguments throw ArrayIndexOutOfBoundsException.
        String partialURL = "/feeds/" + strings[0] + "/reportabuse";
        String resultStr = "false";

        if (AppUtils.isNetworkAvailable(context)) {

            Map<String, String> params = new HashMap<>();
            ApiResponse apiResponse;

            try {
                // TextUtils.isEmpty is true for both null and "", so either leaves courseId out of
                // the request instead of sending an empty value.
                if (!TextUtils.isEmpty(strings[1]))
                    params.put("courseId", strings[1]);

                params.put("reason", strings[2]);
                params.put("userId", ApplicationLevel.getInstance().getUserId());
                apiResponse = ApiClient.post(partialURL, params);

            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                return "false";
            }

            // Compared before the status code, so this body text wins over any code; any other
            // reply not exactly 200, even 201, ends as "false".
            if (apiResponse.getBody().equals("Auth token do not match"))
                return "Auth token do not match";

            int responseCode = apiResponse.getStatusCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                resultStr = "true";
            }

        } else
            resultStr = "no_internet";

        return resultStr;
    }

    @Override
    protected void onPostExecute(String postData) {
        super.onPostExecute(postData);
        switch (postData) {

            case "true":

                //show report dialog

                ReportBlockDialogFragment reportBlockDialogFragment = new ReportBlockDialogFragment();
                reportBlockDialogFragment.setCancelable(false);

                Bundle bundle = new Bundle();
                bundle.putBoolean("IS_POST_REPORTED_SUCCESS", true);
                reportBlockDialogFragment.setArguments(bundle);
                // Requires an AppCompatActivity context, else ClassCastException.
                reportBlockDialogFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "");

                break;
            case "Auth token do not match":
                cancel(true);
                AppUtils.handleAuthTokenMismatch(context);
                ((Activity) context).finish();

                break;
            case "no_internet":
                Toast.makeText(context, ApplicationLevel.getInstance().getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();

                break;
            case "false":
            default:
                Toast.makeText(context, ApplicationLevel.getInstance().getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();

                break;
        }

    }
}
