/*
 * Returns the reflected KType of non-null String on each invocation.
 */
package com.midanix.core

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionType1 : Function0<KType> {
  override fun invoke() = typeOf<String>()
}
