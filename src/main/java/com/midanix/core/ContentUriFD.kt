/*
 * Opens a content URI read-only and returns its raw file descriptor, or -1 when opening fails or
 * yields nothing.
 */
package com.midanix.core

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor

object ContentUriFD {
    @JvmStatic
    fun getFdFromContentUri(context: Context, uriString: String): Int {
        return try {
            val uri = Uri.parse(uriString)
            val pfd = context.contentResolver.openFileDescriptor(uri, "r")
            // detachFd hands ownership of the descriptor to the caller, who must close it.
            pfd?.detachFd() ?: -1
        } catch (e: Exception) {
            -1
        }
    }
}
