/*
 * Callback interface delivering a text message together with an accompanying Android Bundle.
 */
package callback;

import android.os.Bundle;

public interface MessageListener {

	public void onMessageReceived(String message, Bundle bundle);
	
}
