package com.galridex.reader.activity;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.spbmacademy.courses.R;

import org.json.JSONObject;

/**
 * A course's file (ITEM_ID): its name from the server, and a button that downloads it to the
 * user's folder of the app's Downloads.
 */
public class CourseFileDownloaderActivity extends CourseAssignmentActivity {

    @Override
    protected String itemType() {
        return "file";
    }

    @Override
    protected void showItem(JSONObject item) {
        super.showItem(item);
        Button download = new Button(this);
        download.setText(R.string.download_label);
        download.setOnClickListener(v -> {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(item.optString("galridex:url")));
            request.setTitle(item.optString("galridex:title"));
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS + "/" + ApplicationLevel.getInstance().getUserId(), item.optString("galridex:fileName"));
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
            Toast.makeText(this, "Starting download...", Toast.LENGTH_SHORT).show();
        });
        layout.addView(download);
    }
}
