/*
 * Returns the reflected KType of non-null Int on each invocation.
 */
package com.midanix.core

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionType19 : Function0<KType> {
  override fun invoke() = typeOf<Int>()
}
