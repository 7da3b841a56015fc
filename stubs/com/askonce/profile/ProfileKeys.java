/*
 * Stand-in for the ranking keys of the askOnce document profiling library (com.askonce.profile, served by no
 * package registry): the words of one weight in the positive or negative part of a profile type.
 */
package com.askonce.profile;

public class ProfileKeys {
    private final String type;
    private final boolean positive;
    private final String[] words;

    ProfileKeys(String type, boolean positive, String[] words) {
        this.type = type;
        this.positive = positive;
        this.words = words;
    }

    public String getType() {
        return type;
    }

    public boolean isPositive() {
        return positive;
    }

    public String[] getWords() {
        return words;
    }
}
