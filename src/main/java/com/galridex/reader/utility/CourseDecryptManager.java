package com.galridex.reader.utility;

import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;

/**
 * Reads the items of one downloaded course. The course folder holds a folder per item,
 * "<coursePath>/<itemId>/", with the item's file (a .pdf, or the video or audio file) and
 * "info.enc": the item's info JSON (availability, password, allowDownload, url, ...), encrypted
 * with AES/ECB/PKCS5Padding under the first 16 bytes of SHA-256(courseId) and stored as Base64.
 */
public class CourseDecryptManager {

    private static final String INFO_FILE = "info.enc";
    /** The last course's manager; null until one is opened. */
    public static CourseDecryptManager instance;

    private final String courseId;
    private final String coursePath;

    private CourseDecryptManager(String courseId, String coursePath) {
        this.courseId = courseId;
        this.coursePath = coursePath;
    }

    /**
     * Keeps the last manager and returns it while the course and folder are the same.
     */
    public static synchronized CourseDecryptManager getInstance(String courseId, String coursePath) {
        if (instance == null || !instance.courseId.equals(courseId) || !instance.coursePath.equals(coursePath))
            instance = new CourseDecryptManager(courseId, coursePath);
        return instance;
    }

    /** Opens the course's folder for the screens that read its items next (the player from a notification). */
    public static void initialize(String courseId, String coursePath) {
        getInstance(courseId, coursePath);
    }

    /**
     * The bundle's info JSON; the PDF download reads "allowDownload" and "url" from it.
     */
    public String getBundlePassword(String bundleName) {
        return readInfo(bundleName);
    }

    public String getPdfInfo(String itemId) {
        return readInfo(itemId);
    }

    public String getMediaInfo(String itemId) {
        return readInfo(itemId);
    }

    /**
     * Returns null when the item folder holds no PDF.
     */
    public String getPdfPath(String itemId) {
        File file = findFile(itemId, ".pdf");
        return file == null ? null : file.getAbsolutePath();
    }

    public Uri getVideoUri(String itemId) {
        return mediaUri(itemId);
    }

    public Uri getAudioUri(String itemId) {
        return mediaUri(itemId);
    }

    /**
     * The item's file other than its info; null when there is none.
     */
    private Uri mediaUri(String itemId) {
        File file = findFile(itemId, "");
        return file == null ? null : Uri.fromFile(file);
    }

    private File findFile(String itemId, String suffix) {
        File[] files = new File(coursePath, itemId).listFiles();
        if (files == null)
            return null;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isFile() && !file.getName().equals(INFO_FILE) && file.getName().toLowerCase().endsWith(suffix))
                return file;
        }
        return null;
    }

    /**
     * Returns "{}" when the item has no info or it can not be decrypted.
     */
    private String readInfo(String itemId) {
        File file = new File(new File(coursePath, itemId), INFO_FILE);
        if (!file.isFile())
            return "{}";
        try {
            byte[] encrypted = Base64.decode(FileUtils.readFileToString(file, StandardCharsets.UTF_8), Base64.DEFAULT);
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(courseId.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            return "{}";
        }
    }
}
