package com.galridex.reader.models

/** Reply of v1/users/circleData/get (ReaderApiService). */
class LibraryFilterModel
