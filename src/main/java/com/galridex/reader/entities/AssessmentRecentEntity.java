package com.galridex.reader.entities;

/** A test the user took: its type (live or practice), marks obtained and total (null when the test sets none). */
public class AssessmentRecentEntity {
    public String assessmentTitle, assessmentId;
    private String assessmentType, subject;
    private Integer assessmentTotalMarks;
    private int totalQuestions;
    private double marksObtained;

    public String getAssessmentTitle() { return assessmentTitle; }
    public void setAssessmentTitle(String assessmentTitle) { this.assessmentTitle = assessmentTitle; }
    public String getAssessmentId() { return assessmentId; }
    public void setAssessmentId(String assessmentId) { this.assessmentId = assessmentId; }
    public String getAssessmentType() { return assessmentType; }
    public void setAssessmentType(String assessmentType) { this.assessmentType = assessmentType; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public Integer getAssessmentTotalMarks() { return assessmentTotalMarks; }
    public void setAssessmentTotalMarks(Integer assessmentTotalMarks) { this.assessmentTotalMarks = assessmentTotalMarks; }
    public int getTotalQuestions() { return totalQuestions; }
    public void setTotalQuestions(int totalQuestions) { this.totalQuestions = totalQuestions; }
    public double getMarksObtained() { return marksObtained; }
    public void setMarksObtained(double marksObtained) { this.marksObtained = marksObtained; }
}
