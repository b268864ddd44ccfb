package app.inapp

/** The creative-studio view an OverlayWebView's page belongs to. */
class CreativeStudioCallback(val view: CreativeStudioView) : InAppCallback
