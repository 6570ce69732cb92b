/*
 * Launches the app under Robolectric through its launcher alias. It then checks the application
 * class, the main component name and the exact set of registered module names, and that pressing
 * Back finishes the root activity.
 */
package com.norrivel.app

import com.facebook.react.ReactApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun launcherAliasStartsTheAppWithItsModulesAndBackFinishesTheRootActivity() {
    val activity = launchApp().get()
    assertTrue(activity.application is MainApplication)
    val host = (activity.application as ReactApplication).reactHost
    assertEquals("main", host.mainComponentName)
    // This is a set comparison, so a missing or extra module fails it, while their order doesn't
    // matter.
    assertEquals(setOf("NorrivelAppearance", "NorrivelBle", "NorrivelCalling"), host.modules.keys)
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
