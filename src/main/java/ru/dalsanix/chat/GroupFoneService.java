/*
 * Subclass of the chat service whose onDestroy only defers to the parent and whose binder returns
 * this instance.
 */
package ru.dalsanix.chat;

import android.os.Binder;

public class GroupFoneService extends FoneService {


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    public class LocalBinder extends Binder {
        FoneService getService() {
            return GroupFoneService.this;
        }
    }
}
