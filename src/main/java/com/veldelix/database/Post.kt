package com.veldelix.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "post_table")
class Post {

    @PrimaryKey(autoGenerate = true)
    var iD: Int = 0
    @JvmField
    var pID: Int = 0
    @JvmField
    var title: String? = null
    @JvmField
    var author: String? = null
    @JvmField
    var content: String? = null
    @JvmField
    var terms: String? = null
    @JvmField
    var thumbnailLink: String? = null
    @JvmField
    var posterImage: String? = null
    @JvmField
    var lCount: Int = 0
    @JvmField
    var rating: Float = 0.toFloat()
    @JvmField
    var rateCount: Int = 0
    @JvmField
    var links: String? = null
    @JvmField
    var soundcloud: String? = null
    @JvmField
    var status: Int = 0
    @JvmField
    var numberofchapters = 1
    @JvmField
    var archiveLink: String? = null
    @JvmField
    var slugTitle: String? = null
    @JvmField
    var isFull: Int = 0
    @JvmField
    var date: String? = null

    /**
     * The no-argument constructor leaves every field at its default.
     */
    constructor()

    /**
     * Leaves iD at 0, so inserting this object creates a new row with a fresh key.
     */
    constructor(
        pID: Int, title: String?, author: String?, content: String?, terms: String?, thumbnailLink: String?,
        posterImage: String?, lCount: Int, rating: Float, rate_count: Int, links: String?,
        soundcloud: String?, status: Int, numberofchapters: Int,
        archiveLink: String?, slugTitle: String?, isFull: Int, date: String?
    ) {
        this.pID = pID
        this.title = title
        this.author = author
        this.content = content
        this.terms = terms
        this.thumbnailLink = thumbnailLink
        this.posterImage = posterImage
        this.lCount = lCount
        this.rating = rating
        this.rateCount = rate_count
        this.links = links
        this.soundcloud = soundcloud
        this.status = status
        this.numberofchapters = numberofchapters
        this.archiveLink = archiveLink
        this.slugTitle = slugTitle
        this.isFull = isFull
        this.date = date
    }

    /**
     * Sets iD explicitly, which update and delete need, because Room matches rows by primary key.
     */
    constructor (
        iD: Int, pID: Int, title: String?, author: String?, content: String?, terms: String?, thumbnailLink: String?,
        posterImage: String?, lCount: Int, rating: Float, rate_count: Int, links: String?,
        soundcloud: String?, status: Int, numberofchapters: Int,
        archiveLink: String?, slugTitle: String?, isFull: Int, date: String?) {
        this.iD = iD
        this.pID = pID
        this.title = title
        this.author = author
        this.content = content
        this.terms = terms
        this.thumbnailLink = thumbnailLink
        this.posterImage = posterImage
        this.lCount = lCount
        this.rating = rating
        this.rateCount = rate_count
        this.links = links
        this.soundcloud = soundcloud
        this.status = status
        this.numberofchapters = numberofchapters
        this.archiveLink = archiveLink
        this.slugTitle = slugTitle
        this.isFull = isFull
        this.date = date
    }

    fun getpID(): Int {
        return pID
    }

    fun getlCount(): Int {
        return lCount
    }
}
