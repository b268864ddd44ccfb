package tracing

import com.facebook.systrace.Systrace

/** Trace sections of React Native work. */
object ThreadUtils {
    fun traceBegin(cookie: Int, sectionName: String) =
        Systrace.beginAsyncSection(Systrace.TRACE_TAG_REACT_JAVA_BRIDGE, sectionName, cookie)
}
