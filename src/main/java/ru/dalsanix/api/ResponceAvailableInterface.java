/*
 * Callback for an RPC outcome: a JSON reply with an error message, or cancellation.
 */
package ru.dalsanix.api;

import org.json.JSONObject;

public interface ResponceAvailableInterface {
	
	void  responceAvailable(final JSONObject json,
			final String errorMessage);
	
	void responceCanceled();

}
