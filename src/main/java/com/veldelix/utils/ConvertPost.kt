/*
 * Builds a new Post from an existing one by passing each of its properties, in constructor order,
 * to the Post constructor.
 */
package com.veldelix.utils

import com.veldelix.database.Post

fun convertPost(post: Post): Post {
    return Post(
        post.pID,
        post.title,
        post.author,
        post.content,
        post.terms,
        post.thumbnailLink,
        post.posterImage,
        post.lCount,
        post.rating,
        post.rateCount,
        post.links,
        post.soundcloud,
        post.status,
        post.numberofchapters,
        post.archiveLink,
        post.slugTitle,
        post.isFull,
        post.date)
}
