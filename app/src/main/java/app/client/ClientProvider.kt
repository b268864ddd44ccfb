/*
 * Supplies the client of the shared Campaign instance on every invocation.
 */
package app.client

import core.Campaign

object ClientProvider : () -> Any? {
    override fun invoke(): Any? = Campaign.instance.client()
}
