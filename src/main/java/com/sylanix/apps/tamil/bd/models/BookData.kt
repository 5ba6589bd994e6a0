package com.sylanix.apps.tamil.bd.models

import org.json.JSONObject
import java.io.Serializable

data class BookData(
    val id: Int,
    val title: String,
    val author: String,
    val desc: String,
    val audio: Boolean,
    val published: String
) : Serializable {
    companion object {
        fun parse(json: JSONObject) = BookData(
            json.getInt("id"),
            json.getString("title"),
            json.getString("author"),
            json.optString("desc"),
            json.optBoolean("audio"),
            json.optString("published")
        )
    }
}
