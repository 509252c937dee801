/*
 * Room entity for the Bookmark table; the DAO looks rows up by pID and treats isFull 0 as not
 * full.
 */
package com.veldelix.database.bookmark

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "Bookmark")
class Bookmark {
    /**
     * A new object keeps iD 0, which Room treats as unset and replaces with a generated key on
     * insert.
     */
    @PrimaryKey(autoGenerate = true)
    var iD      : Int = 0
    @JvmField
    var pID     : Int = 0
    @JvmField
    var chapter : Int = 0
    var numberofchapter : Int = 0
    @JvmField
    var passtime: Int = 0
    @JvmField
    var isFull  : Int = 0

    constructor(){}

    constructor(pID: Int, chapter: Int, numberofchapter:Int, passtime: Int, isFull: Int) {
        this.pID = pID
        this.chapter = chapter
        this.numberofchapter = numberofchapter
        this.passtime = passtime
        this.isFull = isFull
    }


    fun setIsFull(isFull: Int) {
        this.isFull = isFull
    }

    fun getpID() : Int {
        return pID
    }

}
