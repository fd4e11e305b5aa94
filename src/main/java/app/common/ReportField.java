/*
 * Enum of four constants; createValues() lists them in declaration order to build the Kotlin
 * EnumEntries held in entries.
 */
package app.common;

import kotlin.enums.EnumEntries;

public enum ReportField {
   ERROR_CODE,
   ERROR_REASON,
   APP_NAME,
   DEVICE_ID;

   private static final EnumEntries<ReportField> entries = kotlin.enums.EnumEntriesKt.enumEntries(createValues());

   private static final ReportField[] createValues() {
      return new ReportField[]{ERROR_CODE, ERROR_REASON, APP_NAME, DEVICE_ID};
   }
}
