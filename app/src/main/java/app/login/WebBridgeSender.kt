package app.login

import logging.EventLoggerImpl

/** Logs login events through [logger]. */
class WebBridgeSender(@JvmField val logger: EventLoggerImpl)
