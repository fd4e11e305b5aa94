package model;

/** New activity in a community (entity_activities_status). */
public class EntityActivitiesStatus {
    private String entityUuid;

    public void setEntityUuid(String entityUuid) {
        this.entityUuid = entityUuid;
    }
}
