package com.galridex.reader.entities;

/** A leaderboard row: name, marks (formatted), rank and picture. */
public class LeaderBoardEntity {
    private String name, marksObtainer, profileImageUrl;
    private int rank;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getMarksObtainer() { return marksObtainer; }
    public void setMarksObtainer(String marksObtainer) { this.marksObtainer = marksObtainer; }
    public int getRank() { return rank; }
    public void setRank(int rank) { this.rank = rank; }
    public String getProfileImageUrl() { return profileImageUrl; }
    public void setProfileImageUrl(String profileImageUrl) { this.profileImageUrl = profileImageUrl; }
}
