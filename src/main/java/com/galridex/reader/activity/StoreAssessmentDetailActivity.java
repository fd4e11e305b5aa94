package com.galridex.reader.activity;

/** An assessment's store page (BOOK_Entity), with its description tab. */
public class StoreAssessmentDetailActivity extends StoreBookDetailActivity {
}
