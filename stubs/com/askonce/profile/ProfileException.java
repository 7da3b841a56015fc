/*
 * Stand-in for com.askonce.profile.ProfileException of the askOnce document profiling library, which no
 * package registry serves.
 */
package com.askonce.profile;

public class ProfileException extends Exception {
    public ProfileException(String message) {
        super(message);
    }
}
