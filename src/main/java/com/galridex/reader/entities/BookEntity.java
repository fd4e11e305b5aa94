package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A store item (e-book, course, ...) as listed by the server; passed between screens as an extra.
 */
public class BookEntity implements Serializable {

    public String bookId = "";
    private String bookIdExist = "";
    private String title = "";
    private String bookType = "";
    private String webUrlId = "";
    private String productType = "";
    private String author = "";
    private String publisher = "";
    private String thumbnailUrl = "";
    private String price = "";
    private String mrp = "";

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    /** The id of the book's content, used by the readers (BOOK_ID_EXIST). */
    public String getBookIdExist() {
        return bookIdExist;
    }

    public void setBookIdExist(String bookIdExist) {
        this.bookIdExist = bookIdExist;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** "fixed", "pdf" or "reflow". */
    public String getBookType() {
        return bookType;
    }

    public void setBookType(String bookType) {
        this.bookType = bookType;
    }

    /** The item's id in the website's addresses (BOOK_WEB_URL). */
    public String getWebUrlId() {
        return webUrlId;
    }

    public void setWebUrlId(String webUrlId) {
        this.webUrlId = webUrlId;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getMrp() {
        return mrp;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }
}
