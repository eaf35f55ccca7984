// The start: does the Expo host's part for this module under Robolectric, the Android host here.
// mvn -q -Pexample test -Dcalls=FILE, where FILE has one JSON array a line: ["function", args...].
package com.midanix.core

import android.content.Context
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Creates the module that expo-module.config.json names, as autolinking does, and hands it the app context. */
fun loadModule(context: Context): ModuleDefinitionData {
  // Relative to the working directory, so the run has to start from the folder that holds
  // expo-module.config.json; only the first class under android.modules is loaded.
  val config = JSONObject(File("expo-module.config.json").readText())
  val className = config.getJSONObject("android").getJSONArray("modules").getString(0)
  // Needs a public no-argument constructor; a class that is not a Module fails this cast with
  // ClassCastException.
  val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
  // Set before definition(), because appContext is lateinit and a function that reads it unset
  // would throw.
  module.appContext = AppContext(context)
  return module.definition()
}

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    val module = loadModule(RuntimeEnvironment.getApplication())
    println(module.name)
    // The calls system property overrides the default path; reading goes line by line, so each
    // array stays on one line.
    File(System.getProperty("calls") ?: "example/calls.jsonl").bufferedReader().forEachLine { line ->
      if (line.isBlank()) return@forEachLine
      val call = JSONArray(line)
      // Index 0 is the function name; JSON null becomes Kotlin null so that nullable parameters
      // receive null.
      val args = (1 until call.length()).map { call.get(it).takeIf { value -> value != JSONObject.NULL } }
      // Any Throwable, including an unknown function name, is printed as an "!!" line and the
      // remaining calls still run.
      val result = try {
        "-> ${module.call(call.getString(0), *args.toTypedArray())}"
      } catch (e: Throwable) {
        "!! ${e.message}"
      }
      println("$line $result")
    }
  }
}
