package com.veldelix.utils

/**
 * A channel of the channel list. link is the slug that names its picture.
 */
class Channel(val name: String, val link: String)
