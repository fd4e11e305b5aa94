package models

/** The custom profile fields an organisation asks for at sign-up, as kept with the cart. */
class UserProfileFieldsResponse(val fields: List<Field>? = null) {
    class Field(
        val name: String? = null,
        val label: String? = null,
        val type: String? = null,
        val required: Boolean? = null
    )
}
