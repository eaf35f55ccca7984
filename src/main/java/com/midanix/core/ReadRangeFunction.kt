/*
 * Adapts the receiver's nativeReadRange to a three-argument function, passing descriptor, offset
 * and size unchanged and returning its possibly null array.
 */
package com.midanix.core

internal class ReadRangeFunction(
  private val receiver: NexaCoreModule
) : Function3<Long, Long, Int, ByteArray?> {

  override fun invoke(
    descriptor: Long,
    offset: Long,
    size: Int
  ): ByteArray? {
    return receiver.nativeReadRange(descriptor, offset, size)
  }
}
