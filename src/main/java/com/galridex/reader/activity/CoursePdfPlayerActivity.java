package com.galridex.reader.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.spbmacademy.courses.R;

import java.io.File;
import java.io.IOException;

/**
 * Shows the downloaded PDF at PATH a page at a time, opened with PASS when it has one. An
 * ERROR_MESSAGE extra (item outside its availability window) is shown instead of the pages.
 */
public class CoursePdfPlayerActivity extends AppCompatActivity {

    private ApplicationLevel applicationLevel;
    private ParcelFileDescriptor fileDescriptor;
    private PdfRenderer renderer;
    private ImageView pageView;
    private TextView pageNumber;
    private int pageIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationLevel = ApplicationLevel.getInstance();
        setContentView(R.layout.activity_course_pdf_player);
        pageView = findViewById(R.id.pdf_page);
        pageNumber = findViewById(R.id.pdf_page_number);
        findViewById(R.id.pdf_previous).setOnClickListener(v -> showPage(pageIndex - 1));
        findViewById(R.id.pdf_next).setOnClickListener(v -> showPage(pageIndex + 1));

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(getIntent().getStringExtra("TITLE"));
        pageIndex = getIntent().getIntExtra("PAGE", 0);
        if (savedInstanceState != null)
            pageIndex = savedInstanceState.getInt("PAGE", 0);

        String errorMessage = getIntent().getStringExtra("ERROR_MESSAGE");
        if (errorMessage != null) {
            showMessage(errorMessage);
            return;
        }
        try {
            open(getIntent().getStringExtra("PATH"), getIntent().getStringExtra("PASS"));
            showPage(pageIndex);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            showMessage(applicationLevel.getLocalizedString(R.string.pdf_open_error, "pdf_open_error"));
        }
    }

    private void open(String path, String password) throws IOException {
        if (path == null)
            throw new IOException("no PDF path");
        fileDescriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
        if (password != null && !password.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
            renderer = new PdfRenderer(fileDescriptor, new LoadParams.Builder().setPassword(password).build());
        else
            renderer = new PdfRenderer(fileDescriptor);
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

    private void showMessage(String message) {
        TextView messageView = findViewById(R.id.pdf_message);
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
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
