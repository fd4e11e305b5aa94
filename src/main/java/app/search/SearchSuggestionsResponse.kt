package app.search

/** Reply of bs/organizations/{org_id}/suggest (ReaderApiService). */
class SearchSuggestionsResponse
