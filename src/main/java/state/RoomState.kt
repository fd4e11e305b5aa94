package state

import models.RoomNodeKind
import models.RoomPeer

/** The media room after joining: its peers and where self stands with the stage. */
data class RoomState(val peers: List<RoomPeer>, val stageStatus: RoomNodeKind)
