package com.sylanix.apps.tamil.bd.models

/** A place in a book: indexes of the section, its chapter and the chapter's page. */
data class Bookmark(val bookId: Int, val sectionId: Int, val chapterId: Int, val pageId: Int) {
    override fun toString() = "$bookId,$sectionId,$chapterId,$pageId"

    companion object {
        fun parse(text: String) = text.split(",").map { it.toInt() }.let { Bookmark(it[0], it[1], it[2], it[3]) }
    }
}
