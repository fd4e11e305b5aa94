package com.galridex.reader.entities;

import java.util.ArrayList;

/** A test question: its text, options, whether several options may be picked, and its objective (goal). */
public class QuestionEntity {
    private String questionId, question, objective;
    private ArrayList<String> options = new ArrayList<>();
    private boolean multiple;

    public String getQuestionId() { return questionId; }
    public void setQuestionId(String questionId) { this.questionId = questionId; }
    public String getQuestion() { return question; }
    public void setQuestion(String question) { this.question = question; }
    public String getObjective() { return objective; }
    public void setObjective(String objective) { this.objective = objective; }
    public ArrayList<String> getOptions() { return options; }
    public boolean isMultiple() { return multiple; }
    public void setMultiple(boolean multiple) { this.multiple = multiple; }
}
