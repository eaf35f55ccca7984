/*
 * Returns the reflected KType of nullable String on each invocation.
 */
package com.midanix.core

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionType2 : Function0<KType> {
  override fun invoke() = typeOf<String?>()
}
