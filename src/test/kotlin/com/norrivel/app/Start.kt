package com.norrivel.app

import com.facebook.react.ReactApplication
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
    val activity = launchApp().get()
    val host = (activity.application as ReactApplication).reactHost
    println("Application: ${activity.application.javaClass.name}")
    println("Activity: ${activity.javaClass.name} through ${activity.intent.component?.className}")
    println("Main component: ${host.mainComponentName}")
    println("Modules: ${host.modules.keys.joinToString(", ")}")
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
