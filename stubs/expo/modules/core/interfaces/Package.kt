// Stand-in for Expo's runtime (not served off a device): the package hooks a host calls at start.
package expo.modules.core.interfaces

import android.app.Application
import android.content.Context

interface ApplicationLifecycleListener {
  fun onCreate(application: Application)
}

interface Package {
  /**
   * Abstract here, unlike Expo's default empty list.
   */
  fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener>
}
