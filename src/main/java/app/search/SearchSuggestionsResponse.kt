package app.search

/** Reply of bs/organizations/{org_id}/suggest (ReaderApiService): the courses whose titles match the query. */
class SearchSuggestionsResponse : ArrayList<SearchSuggestionsResponse.Suggestion>() {
    class Suggestion(val title: String? = null)
}
