package model;

/** A deleted chat message (message_deleted), or an ended audio room when audioRoomEnded is set. */
public class StatsReport {
    private String messageUuid;
    private String channelUuid;
    private boolean audioRoomEnded;

    public void setAudioRoomEnded(boolean audioRoomEnded) {
        this.audioRoomEnded = audioRoomEnded;
    }

    public boolean getAudioRoomEnded() {
        return audioRoomEnded;
    }

    public String getMessageUuid() {
        return messageUuid;
    }

    public String getChannelUuid() {
        return channelUuid;
    }
}
