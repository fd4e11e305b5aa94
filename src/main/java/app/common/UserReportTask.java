package app.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.spbmacademy.courses.R;

import java.io.IOException;
import java.util.HashMap;

import api.client.ApiClient;
import app.dialogs.ReportBlockDialogFragment;

/**
 * Reports a member: strings[0] is the user id, then optionally the course id and the reason. A
 * report that the server takes shows the "member reported" dialog on the context, an activity.
 */
public class UserReportTask extends AsyncTask<String, Void, String> {

    private final Context context;

    public UserReportTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... strings) {
        if (!AppUtils.isNetworkAvailable(context))
            return "no_internet";
        HashMap<String, String> params = new HashMap<>();
        if (strings.length > 1 && !TextUtils.isEmpty(strings[1]))
            params.put("courseId", strings[1]);
        if (strings.length > 2)
            params.put("reason", strings[2]);
        try {
            return ApiClient.post("users/" + strings[0] + "/reportabuse", params).getStatusCode() == 200 ? "true" : "false";
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
            return "false";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        ApplicationLevel app = ApplicationLevel.getInstance();
        if (result.equals("true")) {
            ReportBlockDialogFragment dialog = new ReportBlockDialogFragment();
            dialog.setCancelable(false);
            Bundle bundle = new Bundle();
            bundle.putBoolean("IS_USER_REPORTED_SUCCESS", true);
            dialog.setArguments(bundle);
            dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "");
        } else if (result.equals("no_internet")) {
            Toast.makeText(context, app.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
        }
    }
}
