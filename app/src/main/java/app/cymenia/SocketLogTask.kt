/*
 * Logs the socket arguments under a label picked by type: 0 pong, 1 message, 2 error, and ping for
 * any other value.
 */
package app.cymenia

import logging.SdkLogger as Logs

class SocketLogTask(val args: Array<Any?>, val type: Int): Runnable {
    override fun run() {
        when (type) {
            0 -> Logs.logger.log("pong: %s", args.contentToString())
            1 -> Logs.logger.log("message: %s", args.contentToString())
            2 -> Logs.logger.log("error: %s", args.contentToString())
            else -> Logs.logger.log("ping: %s", args.contentToString())
        }
    }
}
