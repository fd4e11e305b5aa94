package models

/** The user a sign-up or login reply names. */
class UserModelResponse(val userId: String = "")
