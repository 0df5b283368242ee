package com.obtero.istibdel.utils

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

/**
 * The file path behind a file:// or content:// image Uri, or null when there is none.
 */
object ImageFilePath {
    fun getPath(context: Context, uri: Uri): String? {
        if (uri.scheme == "file") return uri.path
        context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
            if (it.moveToFirst()) return it.getString(0)
        }
        return null
    }
}
