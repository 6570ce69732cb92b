package com.norrivel.app

import com.facebook.react.ReactApplication
import com.norrivel.stubs.FieldServer
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start under Robolectric (the README's start command): launches it and says what started. */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    // The field API replacement runs in-process; the pilot origin setting points at it.
    val server = FieldServer(org.json.JSONObject())
    System.setProperty("norrivel.ble.pilotOrigin", server.origin)
    val activity = launchApp().get()
    val host = (activity.application as ReactApplication).reactHost
    println("Application: ${activity.application.javaClass.name}")
    println("Activity: ${activity.javaClass.name} through ${activity.intent.component?.className}")
    println("Main component: ${host.mainComponentName}")
    println("Modules: ${host.modules.keys.joinToString(", ")}")
    println("Field API replacement: ${server.origin}")
    server.close()
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      System.setProperty("robolectric.usePreinstrumentedJars", "false")
      val result = JUnitCore.runClasses(Start::class.java)
      result.failures.forEach { println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
