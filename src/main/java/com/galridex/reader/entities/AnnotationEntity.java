package com.galridex.reader.entities;

/** A highlight or a note in an e-book: where it is (section and segments), its text and date. */
public class AnnotationEntity {

    private String id;
    private String color;
    private String createdDate;
    private String sectionId;
    private String segments;
    private String selectedText;
    private String postText;
    private boolean note;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    public String getCreatedDate() { return createdDate; }
    public void setCreatedDate(String createdDate) { this.createdDate = createdDate; }
    public String getSectionId() { return sectionId; }
    public void setSectionId(String sectionId) { this.sectionId = sectionId; }
    public String getSegments() { return segments; }
    public void setSegments(String segments) { this.segments = segments; }
    public String getSelectedText() { return selectedText; }
    public void setSelectedText(String selectedText) { this.selectedText = selectedText; }
    public String getPostText() { return postText; }
    public void setPostText(String postText) { this.postText = postText; }
    public boolean isNote() { return note; }
    public void setIsNote(boolean note) { this.note = note; }
}
