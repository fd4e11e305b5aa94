package com.galridex.reader.entities;

/** A review of a course: who wrote it, the stars, the text and when; mine marks the user's own. */
public class ReviewsEntity {
    private final String userName, text;
    private final int rating;
    private final java.util.Date date;
    private final boolean mine;

    public ReviewsEntity(String userName, int rating, String text, java.util.Date date, boolean mine) {
        this.userName = userName;
        this.rating = rating;
        this.text = text;
        this.date = date;
        this.mine = mine;
    }

    public String getUserName() { return userName; }
    public int getRating() { return rating; }
    public String getText() { return text; }
    public java.util.Date getDate() { return date; }
    public boolean isMine() { return mine; }
}
