package app.tracking

/** An upload answered with no body, or without `"success": true`. */
object InvalidResponse : Exception("Invalid response")
