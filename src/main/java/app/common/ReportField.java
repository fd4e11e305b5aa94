package app.common;

import iq.a_2;
import iq.b_2;

public enum ReportField {
   ERROR_CODE,
   ERROR_REASON,
   APP_NAME,
   DEVICE_ID;

   private static final a_2 entries = b_2.a(() -> createValues());

   private static final ReportField[] createValues() {
      return new ReportField[]{ERROR_CODE, ERROR_REASON, APP_NAME, DEVICE_ID};
   }
}
