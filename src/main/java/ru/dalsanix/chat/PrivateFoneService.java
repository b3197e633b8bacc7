/*
 * Service subclass whose LocalBinder hands bound clients this same instance, typed as FoneService.
 */
package ru.dalsanix.chat;

import android.os.Binder;

public class PrivateFoneService extends FoneService {
    
    
	public class LocalBinder extends Binder {
		public FoneService getService() {
			return PrivateFoneService.this;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
