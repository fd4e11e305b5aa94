package models

import app.models.UserProfileField

/** The custom profile fields an organisation asks for (at sign-up, as kept with the cart; on the billing form). */
class UserProfileFieldsResponse(var fields: MutableList<UserProfileField>? = null)
