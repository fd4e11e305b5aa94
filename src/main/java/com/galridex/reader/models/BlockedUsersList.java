package com.galridex.reader.models;

import java.util.ArrayList;

/** The users the logged-in user has blocked, as users/blocked lists them. */
public class BlockedUsersList extends ArrayList<BlockedUser> {
}
