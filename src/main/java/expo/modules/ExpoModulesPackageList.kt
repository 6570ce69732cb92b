/*
 * Lists the Expo module classes that the app registers: appearance, BLE and calling.
 */
package expo.modules

import expo.modules.creweldappearance.NorrivelAppearanceModule
import expo.modules.creweldble.NorrivelBleModule
import expo.modules.creweldcalling.NorrivelCallingModule
import expo.modules.kotlin.modules.Module

// The app's Expo modules, as Expo's autolinking lists them.
object ExpoModulesPackageList {
  /**
   * The list is fixed, in this order. AppStartTest expects exactly three module names from the
   * host, so a class added or removed here changes that test's result.
   */
  fun getModulesList(): List<Class<out Module>> = listOf(
    NorrivelAppearanceModule::class.java,
    NorrivelBleModule::class.java,
    NorrivelCallingModule::class.java,
  )
}
