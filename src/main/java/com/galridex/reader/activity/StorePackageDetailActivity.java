package com.galridex.reader.activity;

/**
 * A package's store page (PACKAGE_URL), with tabs of its courses, eBooks, videos and description.
 * packageId is the package shown last, which the tabs' fragments read when they are made.
 */
public class StorePackageDetailActivity extends StoreBookDetailActivity {
    public static String packageId = "";
}
