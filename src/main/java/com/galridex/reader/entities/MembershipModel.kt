package com.galridex.reader.entities

/** Reply of content/public/membership/get (ReaderApiService). */
class MembershipModel
