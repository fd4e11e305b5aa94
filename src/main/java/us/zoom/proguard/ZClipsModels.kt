package us.zoom.proguard

/** A comment on a clip, with one level of replies. */
data class CommentModel(
    val id: String = "",
    val time: Long = 0L,
    val name: String = "",
    val avatarPath: String = "",
    val text: String = "",
    val replies: List<CommentModel> = emptyList(),
)

/** A recorded clip as its video page shows it: title, description and the owner's avatar. */
data class VideoModel(
    val name: String = "",
    val description: String = "",
    val icon: String = "",
)
