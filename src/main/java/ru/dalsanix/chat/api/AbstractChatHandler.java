/*
 * Base for Handler callbacks that parse socket messages and pass the results on to an
 * IChatCallback, which setCallback can swap at any time.
 */
package ru.dalsanix.chat.api;

import android.os.Handler;

abstract public class AbstractChatHandler implements Handler.Callback {

    protected IChatCallback mCallback;

    public AbstractChatHandler(IChatCallback cb) {
        setCallback(cb);
    }

    public void setCallback(IChatCallback cb) {
        mCallback = cb;
    }

    public IChatCallback getCallback() {
        return mCallback;
    }
}
