package app.crash

/** Shortens stack traces before they are stored. */
interface StackTraceTrimmer {
    fun trimStackTrace(stackTraceElementArr: Array<StackTraceElement>): Array<StackTraceElement>
}
