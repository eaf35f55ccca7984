/*
 * Adapts the module's nativeReleaseContainerDescriptor to a one-argument function, forwarding the
 * descriptor unchanged.
 */
package com.midanix.core

internal class ReleaseContainerDescriptor(
  private val module: NexaCoreModule
) : Function1<Long, Unit> {

  override fun invoke(descriptor: Long) {
    module.nativeReleaseContainerDescriptor(descriptor)
  }
}
