// Stand-in for Expo's runtime (not served off a device): what a module reaches of its host.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

/** The host's side of a module: its Android context, its activity, and where its events go. */
class AppContext(
  val reactContext: Context?,
  val onEvent: (name: String, body: Map<String, Any?>?) -> Unit,
) {
  /**
   * Settable and null until set, unlike Expo.
   */
  var currentActivity: Activity? = null
}
