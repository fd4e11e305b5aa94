package com.galridex.reader.entities;

/** One goal's row of a report: correct, incorrect and skipped questions, and marks. */
public class AssessmentGoalsEntity {
    private String goalTitle;
    private int correctQuestions, incorrectQuestions, skipped, totalQuestions;
    private double marksObtained;

    public String getGoalTitle() { return goalTitle; }
    public void setGoalTitle(String goalTitle) { this.goalTitle = goalTitle; }
    public int getCorrectQuestions() { return correctQuestions; }
    public void setCorrectQuestions(int correctQuestions) { this.correctQuestions = correctQuestions; }
    public int getIncorrectQuestions() { return incorrectQuestions; }
    public void setIncorrectQuestions(int incorrectQuestions) { this.incorrectQuestions = incorrectQuestions; }
    public int getSkipped() { return skipped; }
    public void setSkipped(int skipped) { this.skipped = skipped; }
    public int getTotalQuestions() { return totalQuestions; }
    public void setTotalQuestions(int totalQuestions) { this.totalQuestions = totalQuestions; }
    public double getMarksObtained() { return marksObtained; }
    public void setMarksObtained(double marksObtained) { this.marksObtained = marksObtained; }
}
