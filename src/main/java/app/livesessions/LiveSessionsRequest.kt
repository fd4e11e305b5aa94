package app.livesessions

/** Body of livesession/get/all (ReaderApiService). */
class LiveSessionsRequest
