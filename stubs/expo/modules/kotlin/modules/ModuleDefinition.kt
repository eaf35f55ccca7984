// Stand-in for Expo's module definition DSL: Name and AsyncFunction with zero to three
// parameters, and call(), the host's way to run a function by name with JavaScript-like values.
package expo.modules.kotlin.modules

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class ModuleDefinitionData(val name: String, private val functions: Map<String, (List<Any?>) -> Any?>) {
  /** Runs [function] with [args] (numbers, strings or null) and returns its result, null for Unit, or throws its exception. */
  fun call(function: String, vararg args: Any?): Any? {
    val body = functions[function] ?: throw IllegalArgumentException("No function $function in $name")
    // The body runs synchronously on the caller's thread and its value is returned directly,
    // whereas Expo's AsyncFunction runs on a background queue and settles a JavaScript promise.
    return body(args.toList()).takeUnless { it == Unit }
  }
}

class ModuleDefinitionBuilder {
  private var name = ""
  @PublishedApi internal val functions = LinkedHashMap<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { _ -> body() }
  }

  inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) {
    functions[name] = { args -> body(arg(args, 0, typeOf<P0>()) as P0) }
  }

  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = { args -> body(arg(args, 0, typeOf<P0>()) as P0, arg(args, 1, typeOf<P1>()) as P1) }
  }

  inline fun <reified P0, reified P1, reified P2, R> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) {
    functions[name] = { args ->
      body(arg(args, 0, typeOf<P0>()) as P0, arg(args, 1, typeOf<P1>()) as P1, arg(args, 2, typeOf<P2>()) as P2)
    }
  }

  /** Converts a JavaScript number to the parameter's Int, Long or Double; a missing argument is null. */
  @PublishedApi internal fun arg(args: List<Any?>, index: Int, type: KType): Any? {
    val value = args.getOrNull(index)
    if (value == null && !type.isMarkedNullable) throw IllegalArgumentException("Argument $index must not be null")
    if (value !is Number) return value
    return when (type.classifier) {
      Int::class -> value.toInt()
      Long::class -> value.toLong()
      Double::class -> value.toDouble()
      else -> value
    }
  }

  fun build() = ModuleDefinitionData(name, functions)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
