package app.tracking

/** An upload endpoint that is empty or not a URL. */
object InvalidUrlError : Exception("Invalid URL")
