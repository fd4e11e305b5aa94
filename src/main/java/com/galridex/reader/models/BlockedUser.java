package com.galridex.reader.models;

/** A user whom the logged-in user has blocked (an entry of users/blocked). */
public class BlockedUser {

    private String userId;
    private String name;

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }
}
