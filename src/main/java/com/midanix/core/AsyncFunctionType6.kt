/*
 * Returns the reflected KType of nullable Int on each invocation.
 */
package com.midanix.core

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionType6 : Function0<KType> {
  override fun invoke() = typeOf<Int?>()
}
