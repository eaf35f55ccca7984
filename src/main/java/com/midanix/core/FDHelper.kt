/*
 * Closes descriptors even when writing to them or releasing native state fails, and rethrows the
 * original error once cleanup is done.
 */
package com.midanix.core

import android.os.ParcelFileDescriptor
import java.io.IOException

object FDHelper {
    @Throws(IOException::class)
    inline fun safeWriteWithPipe(
        writePfd: ParcelFileDescriptor,
        block: (ParcelFileDescriptor.AutoCloseOutputStream) -> Unit
    ) {
        try {
            val fos = ParcelFileDescriptor.AutoCloseOutputStream(writePfd)
            block(fos)
            fos.flush()
            fos.close()
        } catch (e: Throwable) {
            // The stream may not have been closed when the error occurred, so the raw descriptor
            // is closed here before the error is rethrown.
            try { writePfd.close() } catch (ignored: Throwable) {}
            throw e
        }
    }

    inline fun safeNativeRelease(desc: Long, activeSidecarFds: MutableMap<Long, Int>, nativeReleaseAction: (Long) -> Unit) {
        var nativeReleaseThrowable: Throwable? = null
        try {
            nativeReleaseAction(desc)
        } catch (t: Throwable) {
            nativeReleaseThrowable = t
        }

        // The sidecar descriptor is removed and closed even if native release threw. adoptFd takes
        // ownership, so the close frees it.
        val sidecarFd = activeSidecarFds.remove(desc)
        if (sidecarFd != null) {
            try {
                ParcelFileDescriptor.adoptFd(sidecarFd).close()
            } catch (t: Throwable) {
                // Ignore
            }
        }

        if (nativeReleaseThrowable != null) {
            throw nativeReleaseThrowable
        }
    }
}
