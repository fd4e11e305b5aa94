/*
 * Posts an abuse report for a comment off the main thread and maps the outcome to UI feedback.
 * doInBackground takes the comment id, activity id and reason as its three arguments and adds the
 * user id. It returns one of four codes: "true", "false", "no_internet" or the auth-mismatch body.
 * onPostExecute switches on that code on the main thread to show a non-cancelable success dialog,
 * report the mismatch and finish the activity, or show a toast.
 */
package app.common;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class ReportCommentTask extends AsyncTask<String, Void, String> {
    private final Context context;

    public ReportCommentTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {

        // Index 0 goes into the path; with a network, indices 1 and 2 are read too, so fewer than
        // three arguments throw ArrayIndexOutOfBoundsException.
        String partialURL = "comments/" + strings[0] + "/reportabuse";
        // Stays "false" for any caught exception or non-200 reply, which lands in the generic
        // error toast.
        String resultStr = "false";

        if (AppUtils.isNetworkAvailable(ApplicationLevel.getInstance())) {

            Map<String, String> params = new HashMap<>();
            params.put("activityId", strings[1]);
            params.put("reason", strings[2]);
            params.put("userId", ApplicationLevel.getInstance().getUserId());

            ApiResponse apiResponse = null;

            try {
                apiResponse = ApiClient.post(partialURL, params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                return resultStr;
            }

            // Checked before the status code, so this body text wins whatever code came with it.
            if (apiResponse.getBody().equals("Auth token do not match"))
                return "Auth token do not match";

            int responseCode = apiResponse.getStatusCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                resultStr = "true";
            }

            return resultStr;
        } else {
            return "no_internet";
        }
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
                bundle.putBoolean("IS_COMMENT_REPORTED_SUCCESS", true);
                reportBlockDialogFragment.setArguments(bundle);
                // The cast requires an AppCompatActivity; any other context throws
                // ClassCastException here.
                reportBlockDialogFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "");

                break;

            case "Auth token do not match":
                cancel(true);
                // Runs before finish(), so the handler still gets a live activity.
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
