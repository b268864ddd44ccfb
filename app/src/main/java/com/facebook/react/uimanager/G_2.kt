package com.facebook.react.uimanager

/** Look-ahead of the Data Matrix encoder: which encodation mode suits the message from a position. */
object G_2 {
    private const val ASCII = 0
    private const val C40 = 1

    /**
     * C40 (1) while the next characters are C40's own (space, digits, upper-case letters) and at
     * least three of them follow; ASCII (0) otherwise. At the end of the message the current mode
     * stays.
     */
    @JvmStatic
    fun D(message: CharSequence, startPosition: Int, currentMode: Int): Int {
        if (startPosition >= message.length) {
            return currentMode
        }
        var native = 0
        var i = startPosition
        while (i < message.length && native < 3) {
            val c = message[i]
            if (c == ' ' || c in '0'..'9' || c in 'A'..'Z') native++ else break
            i++
        }
        return if (native >= 3 || (i == message.length && native > 0 && currentMode == C40)) C40 else ASCII
    }
}
