// Stand-in for the Expo modules runtime's module DSL (Expo cannot run on this JVM): a module
// names its functions and lifecycle handlers, and com.facebook.react.ReactHost calls them.
package expo.modules.kotlin.modules

import android.content.Intent
import com.facebook.react.ReactHost
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.Queues

abstract class Module {
  lateinit var appContext: AppContext
  internal lateinit var host: ReactHost

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?> = emptyMap()) =
    host.emit(host.modules.entries.first { it.value.first === this }.key, name, body)
}

class AsyncFunctionComponent(val body: (List<Any?>) -> Any?) {
  var queue = Queues.DEFAULT
    private set

  /**
   * The queue is only stored, so calls run on the caller's thread, unlike Expo, which runs
   * Queues.MAIN functions on the main thread.
   */
  fun runOnQueue(queue: Queues) = apply { this.queue = queue }
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, AsyncFunctionComponent>,
  private val handlers: Map<String, List<(Any?) -> Unit>>,
) {
  fun run(handler: String, argument: Any? = null) = handlers[handler]?.forEach { it(argument) }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private val functions = mutableMapOf<String, AsyncFunctionComponent>()
  private val handlers = mutableMapOf<String, MutableList<(Any?) -> Unit>>()

  fun Name(value: String) { name = value }
  fun Events(vararg names: String) { events += names }

  private fun function(name: String, body: (List<Any?>) -> Any?) =
    AsyncFunctionComponent(body).also { functions[name] = it }

  @JvmName("AsyncFunctionWithoutArgs")
  fun AsyncFunction(name: String, body: () -> Any?) = function(name) { body() }
  /**
   * Arguments are cast unchecked, without Expo's conversion of JavaScript values to the declared
   * types.
   */
  fun <R, P0> AsyncFunction(name: String, body: (P0) -> R) = function(name) { body(it[0] as P0) }
  fun <R, P0, P1> AsyncFunction(name: String, body: (P0, P1) -> R) =
    function(name) { body(it[0] as P0, it[1] as P1) }
  fun <R, P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2) -> R) =
    function(name) { body(it[0] as P0, it[1] as P1, it[2] as P2) }
  fun <R, P0, P1, P2, P3, P4> AsyncFunction(name: String, body: (P0, P1, P2, P3, P4) -> R) =
    function(name) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }

  private fun on(handler: String, body: (Any?) -> Unit) { handlers.getOrPut(handler) { mutableListOf() } += body }
  fun OnCreate(body: () -> Unit) = on("OnCreate") { body() }
  fun OnDestroy(body: () -> Unit) = on("OnDestroy") { body() }
  fun OnActivityEntersForeground(body: () -> Unit) = on("OnActivityEntersForeground") { body() }
  fun OnActivityEntersBackground(body: () -> Unit) = on("OnActivityEntersBackground") { body() }
  fun OnNewIntent(body: (Intent) -> Unit) = on("OnNewIntent") { body(it as Intent) }
  fun OnStartObserving(body: () -> Unit) = on("OnStartObserving") { body() }
  fun OnStopObserving(body: () -> Unit) = on("OnStopObserving") { body() }

  fun build() = ModuleDefinitionData(name, events, functions, handlers)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
