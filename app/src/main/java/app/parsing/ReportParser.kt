package app.parsing

import app.reports.CrashReport
import java.io.File
import org.json.JSONObject

/** Reads crash report files. */
object ReportParser {
    /** A file that cannot be read or is not a JSON object gives a report that is not valid. */
    @JvmStatic
    fun parse(file: File): CrashReport {
        val json = try {
            JSONObject(file.readText())
        } catch (e: Exception) {
            null
        }
        return CrashReport(file, json)
    }
}
