/*
 * Callback interface through which implementers receive an Android Bundle.
 */
package callback;

import android.os.Bundle;

public interface BundleListener {

	public void onBundleReceived(Bundle bundle);

}
