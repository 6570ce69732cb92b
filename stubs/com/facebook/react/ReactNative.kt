// Stand-in for the parts of React Native that the app calls. React Native needs native libraries
// built for Android and cannot run on this JVM; ReactHost here is the host that creates the app's
// Expo modules, calls their functions by name, delivers their events and dispatches the activity
// lifecycle to them.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import expo.modules.ExpoModulesPackageList
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

interface ReactPackage

interface ReactApplication {
  val reactHost: ReactHost
}

/** React Native's autolinked packages; none besides the Expo modules in this app. */
class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage> get() = arrayListOf()
}

object ReactNativeApplicationEntryPoint {
  var loaded = false
    private set

  fun loadReactNative(context: Context) {
    loaded = true
  }
}

class ReactHost(context: Context, val packages: List<ReactPackage>) {
  val appContext = AppContext(context.applicationContext)
  var mainComponentName: String? = null
    private set
  private val listeners = mutableMapOf<Pair<String, String>, MutableList<(Map<String, Any?>) -> Unit>>()

  /** The modules by their Name, created from the app's module list on first use. */
  val modules: Map<String, Pair<Module, ModuleDefinitionData>> by lazy {
    ExpoModulesPackageList.getModulesList().associate { type ->
      val module = type.getDeclaredConstructor().newInstance()
      module.appContext = appContext
      module.host = this
      val definition = module.definition()
      definition.name to (module to definition)
    }.also { created -> created.values.forEach { (_, definition) -> definition.run("OnCreate") } }
  }

  fun start(activity: Activity, mainComponentName: String?) {
    appContext.currentActivity = activity
    this.mainComponentName = mainComponentName
    modules
  }

  /** Calls a module function as JavaScript does, with strings, booleans, numbers and maps. */
  fun call(module: String, function: String, vararg arguments: Any?): Any? {
    val definition = modules.getValue(module).second
    return definition.functions.getValue(function).body(arguments.toList())
  }

  fun addListener(module: String, event: String, listener: (Map<String, Any?>) -> Unit) {
    val list = listeners.getOrPut(module to event) { mutableListOf() }
    list += listener
    if (list.size == 1) modules.getValue(module).second.run("OnStartObserving")
  }

  fun removeListeners(module: String, event: String) {
    if (listeners.remove(module to event) != null) modules.getValue(module).second.run("OnStopObserving")
  }

  fun emit(module: String, event: String, body: Map<String, Any?>) {
    listeners[module to event]?.toList()?.forEach { it(body) }
  }

  fun onHostResume(activity: Activity) {
    appContext.currentActivity = activity
    dispatch("OnActivityEntersForeground")
  }

  fun onHostPause() = dispatch("OnActivityEntersBackground")

  fun onHostDestroy(activity: Activity) {
    if (appContext.currentActivity === activity) appContext.currentActivity = null
    dispatch("OnDestroy")
  }

  fun onNewIntent(intent: Intent) = modules.values.forEach { (_, definition) -> definition.run("OnNewIntent", intent) }

  private fun dispatch(handler: String) = modules.values.forEach { (_, definition) -> definition.run(handler) }
}

open class ReactActivityDelegate(val activity: Activity, val mainComponentName: String?) {
  private val host: ReactHost get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) = host.start(activity, mainComponentName)
  open fun onResume() = host.onHostResume(activity)
  open fun onPause() = host.onHostPause()
  open fun onDestroy() = host.onHostDestroy(activity)
  open fun onNewIntent(intent: Intent) = host.onNewIntent(intent)
}
