package app.common;

import iq.a_2;
import iq.b_2;

public enum RemoteInboundStats {
   ROOTED_DEVICE_ERROR;

   /**
    * Built from createValues, so that method must list every constant.
    */
   private static final a_2 entries = b_2.a(() -> createValues());

   private static final RemoteInboundStats[] createValues() {
      return new RemoteInboundStats[]{ROOTED_DEVICE_ERROR};
   }
}
