package app.common;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.spbmacademy.courses.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import api.client.ApiClient;

/**
 * Downloads the certificate of a course (GET courses/{id}/certificate, a PDF) to
 * <download dir>/<userId>/certificates/<courseId>.pdf and opens it in the PDF screen.
 */
public class RecorderType extends AsyncTask<Void, Void, File> {

    private final Context context;
    private final String courseId;
    private boolean offline;

    public RecorderType(Context context, String courseId) {
        this.context = context;
        this.courseId = courseId;
    }

    @Override
    protected File doInBackground(Void... voids) {
        if (!AppUtils.isNetworkAvailable(context)) {
            offline = true;
            return null;
        }
        try {
            byte[] pdf = ApiClient.fetchBytes("courses/" + courseId + "/certificate", new HashMap<>());
            if (pdf.length < 4 || !new String(pdf, 0, 4, StandardCharsets.US_ASCII).equals("%PDF"))
                return null;
            File file = new File(DownloadUtils.getDownloadDirectory(context) + "/" + ApplicationLevel.getInstance().getUserId()
                    + "/certificates", courseId + ".pdf");
            FileUtils.writeByteArrayToFile(file, pdf);
            return file;
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        ApplicationLevel app = ApplicationLevel.getInstance();
        if (file == null) {
            Toast.makeText(context, offline ? app.getLocalizedString(R.string.nointernet, "nointernet")
                    : app.getLocalizedString(R.string.certificate_not_available, "certificate_not_available"), Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(context, app.getLocalizedString(R.string.certificate_downloaded, "certificate_downloaded"), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(context, CoursePdfPlayerActivity.class);
        intent.putExtra("PATH", file.getPath());
        intent.putExtra("TITLE", app.getLocalizedString(R.string.download_certificate, "download_certificate"));
        context.startActivity(intent);
    }
}
