package app.compat.util

import android.content.Context
import java.io.File

/** Files the SDK keeps for notifications (sounds), under filesDir/qgsdkres, named by the SHA-256 of their url. */
object FileStore {
    @JvmStatic
    fun getCachedPath(ctx: Context, url: String): String =
        ctx.filesDir.path + File.separator + "qgsdkres" + File.separator + SdkUtils.digest("SHA-256", url.toByteArray())

    @JvmStatic
    fun isCached(ctx: Context, url: String): Boolean = File(getCachedPath(ctx, url)).isFile
}
