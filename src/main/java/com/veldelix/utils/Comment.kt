/*
 * Holds one comment's author, text, like count and date, plus an optional reply list that grows
 * through addChildComment.
 */
package com.veldelix.utils

class Comment(val iD: Int,
              val userID: String,
              val userName: String,
              val comment: String,
              var likeCount: Int,
              var date: String,
              childComment: List<Comment>?) {
    var childComment: List<Comment>? = childComment
        private set

    fun addChildComment(child: Comment) {
        // Creates the list on the first child; a list given to the constructor must be mutable for
        // the cast below.
        if (childComment == null) {
            childComment = ArrayList()
        }
        (childComment as MutableList<Comment>).add(child)
    }
}
