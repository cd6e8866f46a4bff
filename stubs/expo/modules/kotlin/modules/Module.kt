// Stand-in for Expo's runtime (not served off a device): a module and its definition, kept so
// that a host can call its functions by name, start and stop observing, and receive its events.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** Set by the host before it reads [definition]. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.onEvent(name, body)
  }
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionBuilder =
  ModuleDefinitionBuilder().apply(block)

/** Functions take their arguments as JavaScript hands them on: Long, List, Map or null. */
@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  var name = ""
  var events = listOf<String>()
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  var onStartObserving: () -> Unit = {}
  var onStopObserving: () -> Unit = {}

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events = names.toList()
  }

  fun OnStartObserving(body: () -> Unit) {
    onStartObserving = body
  }

  fun OnStopObserving(body: () -> Unit) {
    onStopObserving = body
  }

  /** [body] is a lambda of no, one or two parameters. */
  fun Function(name: String, body: Function<Any?>) {
    // Passes at most two untyped arguments, unlike Expo, which converts arguments to typed
    // parameters.
    functions[name] = { args ->
      when (body) {
        is Function0<*> -> body()
        is Function1<*, *> -> (body as (Any?) -> Any?)(args[0])
        else -> (body as (Any?, Any?) -> Any?)(args[0], args[1])
      }
    }
  }

  // Runs synchronously here, unlike Expo, which resolves a promise.
  fun AsyncFunction(name: String, body: Function<Any?>) = Function(name, body)
}
