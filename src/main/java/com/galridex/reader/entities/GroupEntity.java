package com.galridex.reader.entities;

import java.io.Serializable;

/** A group chip of the discussion feed: a server group, or a filter such as "Started". */
public class GroupEntity implements Serializable {
    private String groupId, groupName;
    private boolean active;

    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }
    public String getGroupName() { return groupName; }
    public void setGroupName(String groupName) { this.groupName = groupName; }
    public boolean isActive() { return active; }
    public void setIsActive(boolean active) { this.active = active; }
}
