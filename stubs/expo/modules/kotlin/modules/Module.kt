// Stand-in for Expo's Android core (expo.modules.kotlin): only the members NexaCoreModule calls,
// plus the host's call of a function by name. Expo's real package is not buildable here.
package expo.modules.kotlin.modules

import android.content.Context

/** What the host hands a module: the app's Android context. */
class AppContext(val reactContext: Context?)

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}
