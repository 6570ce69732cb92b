package com.norrivel.app

import com.norrivel.stubs.AndroidKeyStoreProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Launches the app as Android's launcher does: through the enabled launcher alias of MainActivity. */
fun launchApp(): MainActivity {
  AndroidKeyStoreProvider.install()
  val context = RuntimeEnvironment.getApplication()
  val launch = checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
  val target = context.packageManager.getActivityInfo(launch.component!!, 0).targetActivity
  check(target == MainActivity::class.java.name) { "The launcher alias targets $target" }
  return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
}
