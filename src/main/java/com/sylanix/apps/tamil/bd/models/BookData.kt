/*
 * One store book; it is Serializable so it can travel in intent extras.
 */
package com.sylanix.apps.tamil.bd.models

import java.io.Serializable

data class BookData(
    val id: Int,
    val title: String,
    val author: String,
    val desc: String,
    val audio: Boolean,
    val published: String
) : Serializable
