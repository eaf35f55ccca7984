/*
 * A Runnable that passes the pipe descriptor, plus a PipeByteWriter built over the bytes, to
 * FDHelper.safeWriteWithPipe.
 */
package com.midanix.core

import android.os.ParcelFileDescriptor
import android.util.Log

internal class PipeWriteTask(
  private val writePfd: ParcelFileDescriptor,
  private val bytes: ByteArray
) : Runnable {

  override fun run() {
    try {
      FDHelper.safeWriteWithPipe(writePfd, PipeByteWriter(bytes))
    } catch (e: Throwable) {
      // Any Throwable is only logged and never rethrown, so the thread running this task never
      // sees the failure.
      Log.e("NX_DIAG", "Pipe write failed", e)
    }
  }
}
