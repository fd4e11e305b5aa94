package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.spbmacademy.courses.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import app.common.DownloadUtils;
import common.AppUtils;

/**
 * What the e-book readers share: the book's title (BOOK_TITLE) with up navigation, no screenshots
 * in offline mode, the book's web reader page (BOOK_WEB_URL, else BOOK_ID_EXIST) in a WebView, and
 * the table of contents in a drawer: its fragment, the sections visited, going to a section.
 */
public class BookReaderActivity extends AppCompatActivity {

    private static final int CONTENTS = 1;
    private static final int ANNOTATIONS = 2;

    private WebView webView;
    private String readerUrl;
    private final Set<String> visitedSections = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ApplicationLevel.getInstance().isOfflineMode()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getIntent().getStringExtra("BOOK_TITLE"));
        }
    }

    /** The web reader, with the book's table of contents (toc, its fragment) in the drawer. */
    protected void showWebReader(Fragment toc) {
        setContentView(R.layout.activity_book_reader);
        String webUrl = getIntent().getStringExtra("BOOK_WEB_URL");
        if (webUrl == null) {
            webUrl = getIntent().getStringExtra("BOOK_ID_EXIST");
        }
        webView = findViewById(R.id.reader_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        readerUrl = AppUtils.getBookReaderUrl(webUrl);
        webView.loadUrl(readerUrl);
        if (toc != null)
            getSupportFragmentManager().beginTransaction().replace(R.id.toc_container, toc).commit();
    }

    public void closeDrawer() {
        ((DrawerLayout) findViewById(R.id.reader_drawer)).closeDrawers();
    }

    /** Opens the book at the section (its id in the table of contents) and marks it visited. */
    protected void showSection(String sectionId) {
        visitedSections.add(sectionId);
        webView.loadUrl(readerUrl + "#" + sectionId);
        closeDrawer();
    }

    public boolean isSectionVisited(String sectionId) {
        return visitedSections.contains(sectionId);
    }

    /**
     * The downloaded book's table of contents (toc.json in its folder,
     * <download dir>/<userId>/<BOOK_ID_EXIST>); "" when the book is not on the device.
     */
    public String loadBookMetadata() {
        File toc = new File(DownloadUtils.getDownloadDirectory(this) + "/" + ApplicationLevel.getInstance().getUserId()
                + "/" + getIntent().getStringExtra("BOOK_ID_EXIST"), "toc.json");
        try {
            return toc.isFile() ? FileUtils.readFileToString(toc, StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** The table of contents is shown: the drawer opens on it when the reader was asked to (OPEN_TOC). */
    public void onTocLoaded() {
        if (getIntent().getBooleanExtra("OPEN_TOC", false))
            ((DrawerLayout) findViewById(R.id.reader_drawer)).openDrawer(findViewById(R.id.reader_toc));
    }

    /** A highlight or note tapped in the annotations screen opens its section (GO_TO_PAGE). */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ANNOTATIONS && resultCode == 1 && data != null && data.hasExtra("GO_TO_PAGE"))
            showSection(data.getStringExtra("GO_TO_PAGE"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ApplicationLevel app = ApplicationLevel.getInstance();
        menu.add(0, CONTENTS, 0, app.getLocalizedString(R.string.contents, "contents"));
        menu.add(0, ANNOTATIONS, 0, app.getLocalizedString(R.string.annotations, "annotations"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == CONTENTS) {
            ((DrawerLayout) findViewById(R.id.reader_drawer)).openDrawer(findViewById(R.id.reader_toc));
            return true;
        }
        if (item.getItemId() == ANNOTATIONS) {
            startActivityForResult(new Intent(this, AnnotationsActivity2.class)
                    .putExtra("BOOK_ID_EXIST", getIntent().getStringExtra("BOOK_ID_EXIST")), ANNOTATIONS);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
