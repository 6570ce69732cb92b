/*
 * Reports and switches the enabled launcher alias. aliases() lists manifest aliases carrying the
 * icon prefix, and enabled() works out each one's effective state. setIcon enables the requested
 * alias, disables the others and writes only the components whose state would actually change.
 */
package expo.modules.creweldappearance

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

// Swaps the active activity-alias ("<package>.NorrivelIcon_<name>") used as the
// launcher icon. Aliases are discovered from the manifest at runtime.
class NorrivelAppearanceModule : Module() {
  private val context: Context
    get() = requireNotNull(appContext.reactContext)

  private val manager: PackageManager get() = context.packageManager
  private val prefix: String get() = "${context.packageName}.NorrivelIcon_"

  override fun definition() = ModuleDefinition {
    Name("NorrivelAppearance")

    AsyncFunction("getIcon") {
      // If no alias counts as enabled, "norrivel" is reported.
      val active = aliases().firstOrNull { enabled(it) }
      active?.className?.removePrefix(prefix) ?: "norrivel"
    }

    AsyncFunction("setIcon") { name: String ->
      val aliases = aliases()
      // first throws NoSuchElementException when no alias matches, so an unknown name fails the
      // call before any state is written.
      val target = aliases.first { it.className == prefix + name }
      // The target is put first, so on the per-component path it is enabled before any other alias
      // is disabled.
      val changed = (listOf(target) + aliases.filter { it != target })
        .filter { enabled(it) != (it == target) }
      if (changed.isEmpty()) return@AsyncFunction
      // Batch the changes on API 33+; set each component separately below.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        manager.setComponentEnabledSettings(changed.map {
          PackageManager.ComponentEnabledSetting(it, stateFor(target, it), PackageManager.DONT_KILL_APP)
        })
      } else {
        changed.forEach {
          manager.setComponentEnabledSetting(it, stateFor(target, it), PackageManager.DONT_KILL_APP)
        }
      }
    }
  }

  private fun aliases(): List<ComponentName> {
    // MATCH_DISABLED_COMPONENTS makes already disabled aliases appear, so they can be enabled
    // again.
    val info = manager.getPackageInfo(
      context.packageName,
      PackageManager.GET_ACTIVITIES or PackageManager.MATCH_DISABLED_COMPONENTS
    )
    // The targetActivity check keeps only aliases, so plain activities that share the prefix are
    // skipped.
    return (info.activities ?: emptyArray())
      .filter { it.name.startsWith(prefix) && it.targetActivity != null }
      .map { ComponentName(context.packageName, it.name) }
  }

  private fun enabled(component: ComponentName): Boolean {
    val state = manager.getComponentEnabledSetting(component)
    if (state != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
      return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    }
    // Default state: only the "norrivel" alias counts as enabled.
    return component.className == prefix + "norrivel"
  }

  private fun stateFor(target: ComponentName, component: ComponentName): Int =
    if (component == target) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
}
