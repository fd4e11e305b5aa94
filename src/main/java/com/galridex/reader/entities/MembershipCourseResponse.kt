package com.galridex.reader.entities

/** Reply of content/membership/courses/get (ReaderApiService). */
class MembershipCourseResponse
