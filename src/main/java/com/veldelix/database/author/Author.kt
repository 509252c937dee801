package com.veldelix.database.author

/**
 * An author (type 1) or a narrator (any other type) of the author list.
 */
class Author(val name: String?, val type: Int)
