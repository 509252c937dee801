/*
 * Converts a Post to a Bundle and back using a fixed set of string keys, and keeps both forms
 * available after construction. One constructor reads a bundle into a new Post. The other writes
 * every Post field into a new Bundle under the same keys, so a bundle built by one constructor can
 * be read by the other.
 */
package com.veldelix.utils

import android.os.Bundle
import com.veldelix.database.Post

class ConvertObject {
    var bundle: Bundle
        private set
    var post: Post
        private set

    constructor(bundle: Bundle) {
        this.bundle = bundle
        // Missing keys fall back to 0 or 0f for ids, counts and rating, to empty strings for text,
        // and to 1 for number_of_chapter and full. status falls back to 0, while archive_link,
        // slug_title and date become null.
        post = Post(
            bundle.getInt("post_id", 0), bundle.getString("title", ""),
            bundle.getString("author_name", ""), bundle.getString("post_content", ""),
            bundle.getString("terms", ""), bundle.getString("thumbnail_link", ""),
            bundle.getString("poster_image", ""), bundle.getInt("listeners_count", 0),
            bundle.getFloat("post_rating", 0f), bundle.getInt("rating_count", 0),
            bundle.getString("links", ""), bundle.getString("soundcloud", ""),
            bundle.getInt("status"), bundle.getInt("number_of_chapter", 1),
            bundle.getString("archive_link"), bundle.getString("slug_title"),
            bundle.getInt("full", 1), bundle.getString("date")
        )
    }

    constructor(post: Post) {
        this.post = post
        // A fresh Bundle is created for each Post, so later edits to this bundle are not shared
        // with other bundles.
        bundle = Bundle()
        bundle.putInt("post_id", post.getpID())
        bundle.putString("title", post.title)
        bundle.putString("author_name", post.author)
        bundle.putString("post_content", post.content)
        bundle.putString("terms", post.terms)
        bundle.putString("thumbnail_link", post.thumbnailLink)
        bundle.putString("poster_image", post.posterImage)
        bundle.putInt("listeners_count", post.getlCount())
        bundle.putFloat("post_rating", post.rating)
        bundle.putInt("rating_count", post.rateCount)
        bundle.putString("links", post.links)
        bundle.putString("soundcloud", post.soundcloud)
        bundle.putInt("status", post.status)
        bundle.putInt("number_of_chapter", post.numberofchapters)
        bundle.putString("archive_link", post.archiveLink)
        bundle.putString("slug_title", post.slugTitle)
        bundle.putInt("full", post.isFull)
        bundle.putString("date", post.date)
    }
}
