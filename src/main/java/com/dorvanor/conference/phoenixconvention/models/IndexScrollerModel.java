package com.dorvanor.conference.phoenixconvention.models;

/**
 * One row of the A to Z index beside a list of users: the letter and the position of the first
 * user whose name starts with it, or null when no name does.
 */
public class IndexScrollerModel {

    private String letter;
    private Integer pos;

    public IndexScrollerModel(String letter, Integer pos) {
        this.letter = letter;
        this.pos = pos;
    }

    public String getLetter() {
        return letter;
    }

    public Integer getPos() {
        return pos;
    }
}
