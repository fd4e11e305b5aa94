package upload

/** A chat file on its way to the server. */
class PendingUpload(val name: String)
