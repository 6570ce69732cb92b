package com.norrivel.app

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.norrivel.stubs.AndroidKeyStoreProvider
import expo.modules.creweldble.FieldBleRuntime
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

/** Drops the process-wide singletons, as a new app process would start without them. */
fun newProcess() {
  FieldBleRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}
