package com.galridex.reader.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.spbmacademy.courses.R;

import java.io.File;
import java.io.IOException;

import app.common.DownloadUtils;
import common.AppUtils;

/**
 * Reader of a PDF e-book: the downloaded file (<download dir>/<userId>/<BOOK_ID_EXIST>.spk) a
 * page at a time; a book not on the device opens its web reader page (BOOK_WEB_URL) instead.
 */
public class MainPdfReaderActivity extends AppCompatActivity {

    private ParcelFileDescriptor fileDescriptor;
    private PdfRenderer renderer;
    private ImageView pageView;
    private TextView pageNumber;
    private int pageIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationLevel app = ApplicationLevel.getInstance();
        if (app.isOfflineMode()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_main_pdf_reader);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getIntent().getStringExtra("BOOK_TITLE"));
        }
        pageView = findViewById(R.id.pdf_page);
        pageNumber = findViewById(R.id.pdf_page_number);
        findViewById(R.id.pdf_previous).setOnClickListener(v -> showPage(pageIndex - 1));
        findViewById(R.id.pdf_next).setOnClickListener(v -> showPage(pageIndex + 1));
        if (savedInstanceState != null)
            pageIndex = savedInstanceState.getInt("PAGE", 0);

        File book = new File(DownloadUtils.getDownloadDirectory(this) + "/" + app.getUserId() + "/"
                + getIntent().getStringExtra("BOOK_ID_EXIST") + ".spk");
        if (book.exists()) {
            try {
                fileDescriptor = ParcelFileDescriptor.open(book, ParcelFileDescriptor.MODE_READ_ONLY);
                renderer = new PdfRenderer(fileDescriptor);
                showPage(pageIndex);
                return;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        findViewById(R.id.pdf_pages).setVisibility(View.GONE);
        WebView webView = findViewById(R.id.reader_web_view);
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        String webUrl = getIntent().getStringExtra("BOOK_WEB_URL");
        webView.loadUrl(AppUtils.getBookReaderUrl(webUrl != null ? webUrl : getIntent().getStringExtra("BOOK_ID_EXIST")));
    }

    private void showPage(int index) {
        if (renderer == null || index < 0 || index >= renderer.getPageCount())
            return;
        pageIndex = index;
        try (PdfRenderer.Page page = renderer.openPage(index)) {
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pageView.setImageBitmap(bitmap);
        }
        pageNumber.setText(getString(R.string.pdf_page_number, index + 1, renderer.getPageCount()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PAGE", pageIndex);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (renderer != null)
                renderer.close();
            if (fileDescriptor != null)
                fileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
