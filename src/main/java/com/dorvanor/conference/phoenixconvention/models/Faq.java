/*
 * One question and answer pair, mapped from the database by Firebase under the keys question and
 * answer.
 */
package com.dorvanor.conference.phoenixconvention.models;

import com.google.firebase.database.PropertyName;

/**
 * One frequently asked question of the event and its answer, read with getValue.
 */
public class Faq {

    public static final String QUESTION = "question";
    public static final String ANSWER = "answer";

    /**
     * Both default to empty strings, so a node missing either child still gives non-null text.
     */
    private String question = "";
    private String answer = "";

    /**
     * Needed by getValue to construct the object before setting its properties.
     */
    public Faq() {
    }

    @PropertyName(QUESTION)
    public String getQuestion() {
        return question;
    }

    @PropertyName(QUESTION)
    public void setQuestion(String question) {
        this.question = question;
    }

    @PropertyName(ANSWER)
    public String getAnswer() {
        return answer;
    }

    @PropertyName(ANSWER)
    public void setAnswer(String answer) {
        this.answer = answer;
    }

    @Override
    public String toString() {
        return "Faq{" +
                "question='" + question + '\'' +
                ", answer='" + answer + '\'' +
                '}';
    }
}
