package com.galridex.reader.models;

import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;

/** Reply of bs/organizations/{org_id}/subFilters/v3 (ReaderApiService): one page of store items. */
public class SubFilterResponse {

    @SerializedName("sub-home")
    private SubHome subHome;

    public SubHome getSubHome() {
        return subHome;
    }

    public static class SubHome {
        private int total;
        private JsonArray data;

        public int getTotal() {
            return total;
        }

        public JsonArray getData() {
            return data;
        }
    }
}
