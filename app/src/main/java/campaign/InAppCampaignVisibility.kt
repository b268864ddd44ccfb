package campaign

import app.compat.util.SdkCoordinator
import app.notification.storage.NotReadyNotificationStorage
import app.sdk.SdkManager
import threading.ThreadUtils
import visibilitytasks.InAppVisibilityTask

object InAppCampaignVisibility {
    /** Before the SDK is ready the value is kept and applied once it is. */
    @JvmStatic
    fun setVisible(visible: Boolean) {
        val pending = SdkManager.INSTANCE.pendingStore
        if (pending is NotReadyNotificationStorage) {
            pending.inAppCampaignVisible = visible
            return
        }
        val manager = SdkCoordinator.instance?.inAppManager ?: return
        ThreadUtils.post(InAppVisibilityTask(manager, visible, 2))
    }
}
