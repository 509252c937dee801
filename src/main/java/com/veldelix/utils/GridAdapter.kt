/*
 * Backs a grid of chapter buttons where position p shows chapter p + 1. isChoice marks the single
 * selected position; it is seeded from currentChapter and replaced by setOnChoice, which redraws
 * the grid. When status is 3, getView also calls onExistFile for each chapter and gives chapters
 * with no downloaded mp3 their own background. Otherwise only the selection decides the
 * background.
 */
package com.veldelix.utils

import android.content.Context
import android.os.Environment
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.veldelix.R
import java.io.File

class GridAdapter(
    private val mContext: Context,
    private val postID: Int,
    private val numberOfChapter: Int,
    currentChapter: Int,
    private val status: Int,
    private val full: Int
) : BaseAdapter() {
    /**
     * Maps zero-based position to selected, and getView reads positions missing from it as false.
     */
    private val isChoice: SparseBooleanArray = SparseBooleanArray()

    init {
        for (i in 0 until numberOfChapter) {
            // currentChapter is one-based, so currentChapter 3 marks position 2, while 0 or a
            // value above numberOfChapter selects nothing.
            isChoice.append(i, i == currentChapter - 1)
        }
    }

    override fun getCount(): Int {
        return numberOfChapter
    }

    override fun getItem(position: Int): Any {
        return position + 1
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var view: View? = convertView
        if (view == null) {
            val inflater = mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.grid_layout, null)
        }
        val chapNumTxt = view!!.findViewById<TextView>(R.id.chapter)

        chapNumTxt.text = "${position + 1}"
        // When full is 1, the last cell shows the end string instead of its number; with 10
        // chapters, that is position 9.
        if (position == numberOfChapter - 1 && full == 1) {
            chapNumTxt.text = mContext.resources.getString(R.string.end)
        }

        if (status == 3) {
            // A missing file takes precedence over selection, so a selected but undownloaded
            // chapter still gets the red drawable.
            if (!onExistFile(position + 1)) {
                view.background = ResourcesCompat.getDrawable(
                    mContext.resources,
                    R.drawable.custom_button_chapter_red, null
                )
            } else {
                if (!isChoice[position, false]) {
                    view.background = ResourcesCompat.getDrawable(
                        mContext.resources,
                        R.drawable.custom_border_button_chapter, null
                    )
                } else {
                    view.background = ResourcesCompat.getDrawable(
                        mContext.resources,
                        R.drawable.custom_button_chapter_selected, null
                    )
                }
            }
        } else {
            if (!isChoice[position, false]) {
                view.background = ResourcesCompat.getDrawable(
                    mContext.resources,
                    R.drawable.custom_border_button_chapter, null
                )
            } else {
                view.background = ResourcesCompat.getDrawable(
                    mContext.resources,
                    R.drawable.custom_button_chapter_selected, null
                )
            }
        }
        return view
    }

    fun setOnChoice(position: Int) {
        // Clearing first keeps at most one position selected.
        isChoice.clear()
        isChoice.append(position, true)
        notifyDataSetChanged()
    }

    fun onExistFile(chapter: Int): Boolean {
        val folderPath =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Chapter is one-based here; post 12, chapter 4 looks for 12_4.mp3 in the public Downloads
        // folder.
        val savePath = "${postID}_$chapter.mp3"
        val file = File(folderPath, savePath)
        return file.exists()
    }
}
