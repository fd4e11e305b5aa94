/*
 * Enum with a single constant, ROOTED_DEVICE_ERROR, whose Kotlin entries list is built from
 * createValues().
 */
package app.common;

import kotlin.enums.EnumEntries;

public enum RemoteInboundStats {
   ROOTED_DEVICE_ERROR;

   private static final EnumEntries<RemoteInboundStats> entries = kotlin.enums.EnumEntriesKt.enumEntries(createValues());

   private static final RemoteInboundStats[] createValues() {
      return new RemoteInboundStats[]{ROOTED_DEVICE_ERROR};
   }
}
