/*
 * Handles course downloads on device storage. A JSON object kept in the session through
 * getDownloadStatusData and setDownloadStatusData maps keys of the form "<bundle>-<type>" to
 * entries holding download_id, status and optionally recording_id. Each status helper parses the
 * whole string, changes or reads one entry, and writes the whole string back. downloadCourse
 * fetches a zip over HTTPS into destination, extracts it beside itself through extractZipEntry,
 * deletes the archive and asks CourseDecryptManager for the bundle password. The remaining helpers
 * resolve the download folder, delete or restore a course's downloads and report free storage.
 */
package app.common;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import androidx.core.content.ContextCompat;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.utility.CourseDecryptManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadUtils {

    /**
     * Counts entries whose status is DOWNLOADING, PROCESSING, QUEUED or PAUSED, and returns true
     * as soon as the third one is found. Empty data gives false, and so does a JSON error even if
     * some entries were already counted.
     */
    public static boolean hasMaxActiveDownloads(SessionUtility sessionUtility){
        String oDataJsonString = sessionUtility.getDownloadStatusData();
        if(oDataJsonString.isEmpty())
            return false;

        int downloadCount = 0;

        try {
            JSONObject oDataJSONObject = new JSONObject(oDataJsonString);
            JSONObject jSONObject;
            Iterator<String> iterator = oDataJSONObject.keys();
            String status;
            String key;

            while (iterator.hasNext()) {
                key = iterator.next();
                jSONObject = oDataJSONObject.getJSONObject(key);
                status = jSONObject.getString("status");

                if(status.equals("DOWNLOADING") || status.equals("PROCESSING") || status.equals("QUEUED") || status.equals("PAUSED")) {
                    downloadCount++;
                    if(downloadCount >=3)
                        return true;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Copies in 1 KB chunks until read returns -1. Only the output stream is closed here; the
     * input stream belongs to the caller, and downloadCourse closes it in its finally block.
     */
    private static void copyStreamToFile(InputStream inputStream, File file) throws IOException {
        try (FileOutputStream value = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1)
                    return;
                value.write(buffer, 0, read);
            }
        }
    }

    /**
     * Creates the directory with any missing parents. It throws an unchecked RuntimeException when
     * the directory is absent and mkdirs fails, so an extraction stops at that entry.
     */
    private static void ensureDirectory(File file) {
        if (file.exists())
            return;
        if (file.mkdirs())
            return;
        RuntimeException value = new RuntimeException("Can not create dir " + file);
        throw value;
    }

    /**
     * Returns early on null or empty arguments. Otherwise it scans
     * <downloadDir>/<userId>/<courseId>. A subdirectory named exactly downloadType is removed
     * recursively. Any other entry whose name contains downloadType goes through File.delete,
     * which removes files but only empty directories. Example: for "video", the folder "video" and
     * the file "video.json" both go. A failed recursive delete is printed and the scan continues.
     */
    public static void deleteDownloadedContent(String courseId, String downloadType, Context context){

        if(courseId==null || courseId.isEmpty() || downloadType == null || downloadType.isEmpty())
            return;

        File courseDirectory  =null;
        ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
        String parentDir = DownloadUtils.getDownloadDirectory(context) + "/" + applicationLevel.getUserId() + "/" + courseId;


        courseDirectory = new File(parentDir);

        if(courseDirectory.isDirectory()){
            for(File file: courseDirectory.listFiles()){

                if(file.isDirectory() && file.getName().equals(downloadType)) {
                    try {
                        FileUtils.deleteDirectory(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }else if(file.getName().contains(downloadType)){
                    file.delete();
                }
            }
        }

    }

    /**
     * Returns the bundle password, or null when any step throws. Every exception, including a
     * rejected zip entry, is printed and swallowed here.
     */
    public static String downloadCourse(Context context, String urlString, String destination, String key, String bundleName){

        String bundlePass = null;
        HttpsURLConnection httpsUrlConnection = null;
        InputStream inputStream = null;
        ZipFile zipFile = null;
        try {
            URL url = new URL(urlString);
            httpsUrlConnection = (HttpsURLConnection) url.openConnection();
            // Only the connect timeout is set; reads use the connection's default.
            httpsUrlConnection.setConnectTimeout(5000);
            httpsUrlConnection.setRequestMethod("GET");
            httpsUrlConnection.setRequestProperty("Accept-Charset", "UTF-8");

            // Pins the connection to the reader API host on top of the default certificate hostname
            // check.
            HostnameVerifier hostnameVerifier = (s, sslSession) -> verifyHostname(s, sslSession);

            httpsUrlConnection.setHostnameVerifier(hostnameVerifier);

            httpsUrlConnection.connect();

            inputStream = httpsUrlConnection.getInputStream();

            File destFile = new File(destination);

            //Checking destFIle path
            String path = destination.substring(0, destination.lastIndexOf("/"));
            // Creates the archive's parent folder first so that FileOutputStream can open
            // destFile.
            File pathDir = new File(path);
            if(!pathDir.exists())
               pathDir.mkdirs();

            copyStreamToFile(inputStream, destFile);
            // Trace for destination "/d/42/c7/video/p.zip": unzipPath and pathDir are
            // "/d/42/c7/video". The two trims then leave path as "/d/42", two levels above the
            // extraction folder.
            zipFile = new ZipFile(destFile);
            path = destination.substring(0, destination.lastIndexOf('/'));
            pathDir = new File(path);
            String unzipPath = path;
            int index = path.lastIndexOf('/');
            path = path.substring(0, index);
            index = path.lastIndexOf('/');
            path = path.substring(0, index);

            // Stores an empty string in the session under that trimmed path, before extraction
            // starts.
            SessionUtility.getInstance(context).putString(path, "");

            // Extracts each entry into the archive's own folder. A SecurityException from an
            // escaping entry ends the loop and jumps to the catch, so the archive is kept and null
            // is returned.
            for(Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ){
                ZipEntry zipEntry = entries.nextElement();
                extractZipEntry(zipFile, zipEntry, pathDir, unzipPath);
            }

            // The archive is deleted only after every entry has been extracted.
            destFile.delete();

            //time to generate bundle key
            destination = destination.substring(0, destination.lastIndexOf('/'));
            CourseDecryptManager courseDecryptManager = CourseDecryptManager.getInstance(key, destination);
            bundlePass = courseDecryptManager.getBundlePassword(bundleName);

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (httpsUrlConnection != null) {
                httpsUrlConnection.disconnect();
            }
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bundlePass;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Divides by 1024 up to three times, choosing KB, MB or GB, with integer truncation at each
     * step. Example: 1,536,000 becomes 1500 KB and then "1 MB". A value under 1024 keeps no
     * suffix, so 1000 gives "1,000".
     */
    public static String formatSize(long value){
        String suffix = null;

        if (value >= 1024) {
            suffix = " KB";
            value /= 1024;
            if (value >= 1024) {
                suffix = " MB";
                value /= 1024;
            }
            if (value >= 1024) {
                suffix = " GB";
                value /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(value));
        // Commas are inserted from the right in steps of 3. Because each earlier insert lies to
        // the right of the next position, the later offsets stay valid: "5000" becomes "5,000".
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

    /**
     * Free bytes are the available block count times the block size of the primary external
     * storage; the result is 0 when that storage isn't mounted.
     */
    public static long getAvailableStorageBytes(){
        if (isExternalStorageMounted()) {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(externalStorageDirectory.getPath());
            long blockSize = statFs.getBlockSizeLong();
            return statFs.getAvailableBlocksLong() * blockSize;
        }
        return 0;
    }

    /**
     * Same computation as getAvailableStorageBytes, but returned through formatSize, with "" when
     * the storage isn't mounted.
     */
    public static String getAvailableStorageText(){
        if (isExternalStorageMounted()) {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(externalStorageDirectory.getPath());
            long blockSize = statFs.getBlockSizeLong();
            return formatSize(statFs.getAvailableBlocksLong() * blockSize);
        }
        return "";
    }

    /**
     * A non-empty download path saved in the session takes precedence; null or empty falls back to
     * the app's default folder.
     */
    public static String getDownloadDirectory(Context context){
        String downloadDirectory = SessionUtility.getInstance(context).downloadPath("");

        if(downloadDirectory == null || downloadDirectory.isEmpty())
            downloadDirectory = getDefaultDownloadDirectory(context);

        return downloadDirectory;
    }

    /**
     * Returns the stored download_id, or -1 when there is no data, no entry for the key, or a JSON
     * error.
     */
    public static int getDownloadId(SessionUtility sessionUtility, String courseBundleKey, String downloadType){
        String oDataJsonString = sessionUtility.getDownloadStatusData();
        if(oDataJsonString.isEmpty())
            return -1;

        int downloadId = -1;

        try {
            JSONObject oDataJSONObject = new JSONObject(oDataJsonString);
            // Every entry helper builds its key the same way, "<bundle>-<type>", so the argument
            // pairs passed in must match across calls.
            String key = courseBundleKey + "-" + downloadType;
            JSONObject jSONObject = null;

            if(oDataJSONObject.has(key)) {
                jSONObject = oDataJSONObject.getJSONObject(key);
                downloadId = jSONObject.getInt("download_id");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return downloadId;
    }

    // Rejects entries whose resolved path falls outside the target directory
    public static void extractZipEntry(ZipFile zipFile, ZipEntry zipEntry, File targetDir,
                                       String targetPath) throws IOException, SecurityException {
        if (zipEntry.isDirectory()) {
            File directory = new File(targetDir, zipEntry.getName());
            // A separator is appended to both sides, so the target folder itself passes. Example:
            // with target "/d/video", an entry resolving to "/d/video2/" fails, because it doesn't
            // start with "/d/video/".
            if (!(directory.getCanonicalPath() + File.separator).startsWith(targetPath + File.separator))
                throw new SecurityException("security exception while unzipping");
            ensureDirectory(directory);
            return;
        }

        File outputFile = new File(targetDir, zipEntry.getName());
        // Only the target gets a separator here, so a file must lie strictly inside it, and a name
        // resolving to the target path itself is rejected.
        if (!outputFile.getCanonicalPath().startsWith(targetPath + File.separator))
            throw new SecurityException("security exception while unzipping");

        // Zips need not list directory entries, so a file's parent folder is created on demand.
        if (!outputFile.getParentFile().exists())
            ensureDirectory(outputFile.getParentFile());

        // Try-with-resources closes all three streams even if the copy fails.
        try (InputStream entryStream = zipFile.getInputStream(zipEntry);
             BufferedInputStream inputStream = new BufferedInputStream(entryStream);
             BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            StreamUtils.copyStream(inputStream, outputStream);
        }
    }

    /**
     * Uses the first app-specific external files folder when external storage is mounted, and the
     * internal files folder otherwise.
     */
    private static String getDefaultDownloadDirectory(Context context){
        String downloadDirectory = null;
        File[] externalStorages;


        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            externalStorages = ContextCompat.getExternalFilesDirs(context.getApplicationContext(), null);
        }
        else{
            externalStorages = new File[1];
            externalStorages[0] = context.getApplicationContext().getFilesDir();
        }
        downloadDirectory = externalStorages[0].getAbsolutePath();
        // The hidden option uses ".Download", whose leading dot marks a hidden folder by Unix
        // naming; otherwise the standard "Download" name from Environment.DIRECTORY_DOWNLOADS is
        // used.
        String directoryName = SessionUtility.getInstance(context).isHiddenDownloadFolderEnabled() ? ".Download" : Environment.DIRECTORY_DOWNLOADS;
        downloadDirectory +=  File.separator + directoryName;


        return downloadDirectory;
    }

    /**
     * Only DOWNLOADING and PROCESSING count as active here, unlike hasMaxActiveDownloads, which
     * also counts QUEUED and PAUSED. Empty data or a JSON error gives false.
     */
    public static boolean hasActiveDownloads(SessionUtility sessionUtility){
        String oDataJsonString = sessionUtility.getDownloadStatusData();
        if(oDataJsonString.isEmpty())
            return false;

        try {
            JSONObject oDataJSONObject = new JSONObject(oDataJsonString);
            JSONObject jSONObject;
            Iterator<String> iterator = oDataJSONObject.keys();
            String status;
            String key;

            while (iterator.hasNext()) {
                key = iterator.next();
                jSONObject = oDataJSONObject.getJSONObject(key);
                status = jSONObject.getString("status");

                if(status.equals("DOWNLOADING") || status.equals("PROCESSING"))
                    return true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Accepts only the reader API's host, and then still requires the default verifier to pass.
     */
    private static boolean verifyHostname(String host, SSLSession sslSession) {
        // The allowed host is taken from ApiClient.BASE_URL. A base URL without a host gives null,
        // and every host is then refused.
        String expectedHost = URI.create(api.client.ApiClient.BASE_URL).getHost();
        return expectedHost != null && expectedHost.equalsIgnoreCase(host)
                && HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSession);
    }

    /**
     * Reads coursetoc.json from the course folder as a flat object mapping each download type to a
     * status string. Every type marked "downloaded" is recorded as DOWNLOADED with download_id -1.
     */
    public static void restoreDownloadState(Context context, String courseBundleKey){
        String courseDirPath = DownloadUtils.getDownloadDirectory(context) + "/" + ApplicationLevel.getInstance().getUserId() + "/" + courseBundleKey;
        File courseDir = new File(courseDirPath);
        if(courseDir.exists()){
            File tocJson = new File(courseDir, "coursetoc.json");

            if(tocJson.exists()){
                try {

                    byte[] b = FileUtils.readFileToByteArray(tocJson);
                    JSONObject filesStatusObj = new JSONObject(new String(b, StandardCharsets.UTF_8));
                    Iterator<String> iterator = filesStatusObj.keys();
                    String key;

                    while (iterator.hasNext()){
                        key = iterator.next();
                        if(filesStatusObj.getString(key).equals("downloaded"))
                            setDownloadStatus(SessionUtility.getInstance(context), courseBundleKey, key,"DOWNLOADED",-1);
                    }

                    // The file is removed after a successful pass, so the restore happens once. If
                    // reading or parsing throws, the file stays for a later call.
                    tocJson.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Drops the entry for "<bundle>-<type>". When no entries remain, it stores "" instead of "{}",
     * matching the isEmpty checks the other helpers treat as having no downloads.
     */
    public static void removeDownloadEntry(SessionUtility sessionUtility, String bundleId, String downloadType){
        String oDataJsonString = sessionUtility.getDownloadStatusData();
        if(oDataJsonString.isEmpty())
            return;

        try {
            JSONObject oDataJSONObject = new JSONObject(oDataJsonString);
            String key = bundleId + "-" + downloadType;

            if(oDataJSONObject.has(key))
                oDataJSONObject.remove(key);

            sessionUtility.setDownloadStatusData(oDataJSONObject.keys().hasNext() ? oDataJSONObject.toString() : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts every entry whatever its status. Empty data, or JSON that fails to parse, gives 0.
     */
    public static int countDownloads(SessionUtility sessionUtility){
        String oDataJsonString = sessionUtility.getDownloadStatusData();
        if(oDataJsonString.isEmpty())
            return 0;

        int totalEntries = 0;

        try {
            JSONObject oDataJSONObject = new JSONObject(oDataJsonString);
            Iterator<String> iterator = oDataJSONObject.keys();

            while (iterator.hasNext()){
                iterator.next();
                totalEntries++;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return totalEntries;
    }


    /**
     * Writes only when the key is absent. An existing entry, with its status and download_id, is
     * left untouched and the session isn't rewritten.
     */
    public static void addDownloadEntryIfAbsent(SessionUtility sessionUtility, String bundleId, String downloadType, String status, int downloadId) {
        String oDataJsonString = sessionUtility.getDownloadStatusData();

        try {

            JSONObject oDataJSONObject = oDataJsonString.isEmpty() ? new JSONObject() : new JSONObject(oDataJsonString);
            JSONObject jSONObject;
            String key = bundleId + "-" + downloadType;

            if(!oDataJSONObject.has(key)){
                jSONObject = new JSONObject();
                jSONObject.put("download_id", downloadId);
                jSONObject.put("status", status);

                oDataJSONObject.put(key, jSONObject);
                sessionUtility.setDownloadStatusData(oDataJSONObject.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the entry or overwrites its download_id and status. The existing object is reused,
     * so any recording_id on it survives.
     */
    public static void setDownloadStatus(SessionUtility sessionUtility, String courseBundleKey, String downloadType, String status, int downloadId){
        String oDataJsonString = sessionUtility.getDownloadStatusData();

        try {

            JSONObject oDataJSONObject = oDataJsonString.isEmpty() ? new JSONObject() : new JSONObject(oDataJsonString);
            JSONObject jSONObject;
            String key = courseBundleKey + "-" + downloadType;

            if(oDataJSONObject.has(key))
                jSONObject = oDataJSONObject.getJSONObject(key);
            else
                jSONObject = new JSONObject();

            jSONObject.put("download_id", downloadId);
            jSONObject.put("status", status);

            oDataJSONObject.put(key, jSONObject);
            sessionUtility.setDownloadStatusData(oDataJSONObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only updates an entry that already exists; a missing key is ignored silently.
     */
    public static void setRecordingId(SessionUtility sessionUtility, String courseBundleKey, String downloadType, String recordingId){

        String oDataJsonString = sessionUtility.getDownloadStatusData();

        try {

            JSONObject oDataJSONObject = oDataJsonString.isEmpty() ? new JSONObject() : new JSONObject(oDataJsonString);
            JSONObject jSONObject;
            String key = courseBundleKey + "-" + downloadType;

            if(oDataJSONObject.has(key)){
                jSONObject = oDataJSONObject.getJSONObject(key);

                jSONObject.put("recording_id", recordingId);

                oDataJSONObject.put(key, jSONObject);
                sessionUtility.setDownloadStatusData(oDataJSONObject.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns "NONE" when there is no data, no entry for the key, or a JSON error.
     */
    public static String getDownloadStatus(SessionUtility sessionUtility, String courseBundleKey, String downloadType){
        String oDataJsonString = sessionUtility.getDownloadStatusData();
        String status = "NONE";

        if(oDataJsonString.isEmpty())
            return status;

        try {
            JSONObject oDataJSONObject = new JSONObject(oDataJsonString);

            String key = courseBundleKey + "-" + downloadType;
            if(oDataJSONObject.has(key)) {
                status = oDataJSONObject.getJSONObject(key).getString("status");

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return status;
    }

    // signup

    /**
     * Bytes under the chosen download folder (the session's download path); 0 when there is none.
     * A user's own folder inside it can never be larger unless files came from elsewhere.
     */
    public static long getDownloadSize(SessionUtility sessionUtility) {
        String path = sessionUtility.downloadPath("");
        if (path.isEmpty()) return 0;
        File root = new File(path);
        // FileUtils.sizeOfDirectory sums file sizes recursively, and a missing folder counts as 0.
        return root.exists() ? FileUtils.sizeOfDirectory(root) : 0;
    }

}
