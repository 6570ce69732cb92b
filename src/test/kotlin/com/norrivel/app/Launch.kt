package com.norrivel.app

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.norrivel.stubs.AndroidKeyStoreProvider
import expo.modules.creweldble.FieldBleRuntime
import expo.modules.creweldcalling.AndroidCrashDiagnostics
import expo.modules.creweldcalling.Calls
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Launches the app as Android's launcher does: through the enabled launcher alias of MainActivity. */
fun launchApp(): ActivityController<MainActivity> {
  AndroidKeyStoreProvider.install()
  newProcess()
  val context = RuntimeEnvironment.getApplication()
  val launch = checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
  val target = context.packageManager.getActivityInfo(launch.component!!, 0).targetActivity
  check(target == MainActivity::class.java.name) { "The launcher alias targets $target" }
  return Robolectric.buildActivity(MainActivity::class.java, launch).setup().windowFocusChanged(true)
}

val Application.host: ReactHost get() = (this as ReactApplication).reactHost

/** Android's own uncaught-exception handler, which ends the process; here it keeps what it was given. */
object ProcessEnd : Thread.UncaughtExceptionHandler {
  var error: Throwable? = null
  override fun uncaughtException(thread: Thread, error: Throwable) { this.error = error }
}

/** Drops the process-wide state, as a new app process starts without it. */
fun newProcess() {
  FieldBleRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
  AndroidCrashDiagnostics::class.java.getDeclaredField("installed").apply { isAccessible = true }.set(AndroidCrashDiagnostics, null)
  Thread.setDefaultUncaughtExceptionHandler(ProcessEnd)
  ProcessEnd.error = null
  Calls.connections.clear(); Calls.ringing.clear(); Calls.pending.clear(); Calls.capabilities.clear()
  Calls.ready = false; Calls.emit = null; Calls.currentId = null; Calls.currentName = "norrivel"; Calls.token = null
}
