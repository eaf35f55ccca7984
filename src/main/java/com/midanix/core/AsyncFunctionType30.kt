/*
 * Returns the reflected KType of non-null Double on each invocation.
 */
package com.midanix.core

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionType30 : Function0<KType> {
  override fun invoke() = typeOf<Double>()
}
