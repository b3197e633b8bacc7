/*
 * Wraps a Java-WebSocket client behind a small Session interface and forwards the client's events
 * to a caller-supplied Subscription. subscribe returns a session whose client is built lazily by
 * open. close drops that client so the next open builds a fresh one. The Context overload takes
 * its URL from Url.getChannel. send writes through whatever client is currently held, so it needs
 * a prior open that built one.
 */
package ru.dalsanix.api;

import android.content.Context;
import android.support.annotation.NonNull;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public final class Channel {


    /**
     * Callbacks fed by the wrapped client's onOpen, onMessage, onClose and onError.
     */
    public interface Subscription {
        void onOpen();

        void onMessage(@NonNull String message);

        void onClose();

        void onError(@NonNull Exception exception);
    }


    public interface Session {
        void open();

        void close();

        void send(String message);

        boolean isConnected();
    }

    /**
     * Each call returns an independent session with its own client field. No connection is made
     * until open is called.
     */
    @NonNull
    public static Session subscribe(@NonNull final String url, @NonNull final Subscription subscription) {
        return new Session() {
            // Null before the first open, after close, and after a URL that fails to parse.
            private WebSocketClient mWebSocket = null;

            @Override
            public void open() {
                // The client is created once and reused by later open calls until close drops it
                // or the server closes it, since a closed client can't connect again.
                if (mWebSocket != null && (mWebSocket.isClosing() || mWebSocket.isClosed())) {
                    mWebSocket = null;
                }
                if (mWebSocket == null) {
                    URI uri = null;
                    try {
                        uri = new URI(url);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        System.err.println(e.getMessage());
                    }
                    if (uri != null) {
                        mWebSocket = new WebSocketClient(uri) {
                            @Override
                            public void onOpen(ServerHandshake serverHandshake) {
                                // Only a 101 handshake counts as opened. Any other status message
                                // is passed to onMessage, so the subscriber receives it as an
                                // ordinary message and onOpen is not called.
                                if (serverHandshake.getHttpStatus() == 101 /* Switching Protocols */) {
                                    subscription.onOpen();
                                } else {
                                    onMessage(serverHandshake.getHttpStatusMessage());
                                }
                            }

                            @Override
                            public void onMessage(String message) {
                                subscription.onMessage(message);
                            }

                            @Override
                            public void onClose(int code, String reason, boolean remote) {
                                // The close code, reason and remote flag are dropped; the
                                // subscriber learns only that the connection closed.
                                subscription.onClose();
                            }

                            @Override
                            public void onError(Exception exception) {
                                subscription.onError(exception);
                            }
                        };
                    }
                }
                if (mWebSocket != null) {
                    mWebSocket.connect();
                }
            }

            @Override
            public void close() {
                if (mWebSocket != null) {
                    // The reference is cleared after closing so that a later open builds a new
                    // client instead of reusing the closed one.
                    mWebSocket.close();
                    mWebSocket = null;
                }
            }

            @Override
            public boolean isConnected() {
                // Returns true only in the OPEN state; a client that is still connecting or
                // closing reports false.
                return mWebSocket != null && mWebSocket.getReadyState() == WebSocket.READYSTATE.OPEN;
            }

            @Override
            public void send (String data) {
                 mWebSocket.send(data);
            }
        };
    }

    @NonNull
    public static Session subscribe(@NonNull final Context context, @NonNull final Subscription subscription) {
        // Resolves the channel URL from the context through Url, then behaves like the String
        // overload.
        return subscribe(new Url(context).getChannel(), subscription);
    }

}
