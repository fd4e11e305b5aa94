package com.galridex.reader.entities;

/** A subject card of the assessments list: its goals, chapters and tests, and the share of tests taken. */
public class AssessmentCategoryEntity {
    private String subjectName;
    private int goalsCount, chapterCount, assessmentCount, completedCount;

    public String getSubjectName() { return subjectName; }
    public void setSubjectName(String subjectName) { this.subjectName = subjectName; }
    public int getGoalsCount() { return goalsCount; }
    public void setGoalsCount(int goalsCount) { this.goalsCount = goalsCount; }
    public int getChapterCount() { return chapterCount; }
    public void setChapterCount(int chapterCount) { this.chapterCount = chapterCount; }
    public int getAssessmentCount() { return assessmentCount; }
    public void setAssessmentCount(int assessmentCount) { this.assessmentCount = assessmentCount; }
    public int getCompletedCount() { return completedCount; }
    public void setCompletedCount(int completedCount) { this.completedCount = completedCount; }
}
