package bundles

import com.facebook.react.interfaces.TaskInterface

/** The task a bundle load returns; true once the bundle has loaded. */
typealias BundleLoadTask = TaskInterface<Boolean>
