/*
 * Holds one identification hit: the enrolled name and its integer score, which identify fills in
 * after scaling the SDK score by 100.
 */
package com.quanetia.android.biometric.liveface56;

public final class MatchResult {
    private String name;
    private int score;

    public MatchResult() {

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
