package app.compat.util

import model.Campaign
import android.os.CountDownTimer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A [CountDownTimer], which is used to check assets, after a delay.
 *
 * @param campaign [Campaign]
 * @param manager [InAppManager]
 * @param millisInFuture [Long]
 */
internal class CampaignCountdownTimer(
    millisInFuture: Long,
    private val manager: InAppManager,
    private val campaign: Campaign,
    private val messageId: String,
    private val payload: JSONObject,
) : CountDownTimer(millisInFuture, 1000L) {
    /**
     * No need to implement.
     */
    override fun onTick(millisUntilFinished: Long) { }

    /**
     * Checks assets.
     */
    override fun onFinish() {
        // The scope is not tied to any lifecycle, so the check runs even if the caller goes away.
        // Ticks every second are ignored.
        CoroutineScope(Dispatchers.IO).launch {
            assetCheckCoroutine(campaign, manager, messageId, payload)
        }
    }
}
