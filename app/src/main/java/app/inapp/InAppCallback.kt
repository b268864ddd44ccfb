package app.inapp

/** What an OverlayWebView reports its page's progress to. */
interface InAppCallback
