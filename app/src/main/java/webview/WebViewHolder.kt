package webview

/** Kind 5: the React host's handler of instance exceptions, which rethrows them. */
class WebViewHolder(private val kind: Int) : (Exception) -> Unit {
  override fun invoke(e: Exception) {
    when (kind) {
      5 -> throw e
    }
  }
}
