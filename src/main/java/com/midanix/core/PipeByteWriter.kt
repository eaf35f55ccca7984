/*
 * Writes the whole held byte array to the given output stream on each invocation.
 */
package com.midanix.core

import android.os.ParcelFileDescriptor

internal class PipeByteWriter(
  private val bytes: ByteArray
) : Function1<ParcelFileDescriptor.AutoCloseOutputStream, Unit> {

  override fun invoke(os: ParcelFileDescriptor.AutoCloseOutputStream) {
    os.write(bytes)
  }
}
