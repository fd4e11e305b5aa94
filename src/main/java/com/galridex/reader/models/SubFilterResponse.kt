package com.galridex.reader.models

/** Reply of bs/organizations/{org_id}/subFilters/v3 (ReaderApiService). */
class SubFilterResponse
