package io.rong.imlib;

// Stand-in for Rong IM's io.rong.imlib.RongIMClient (Rong IM can't be had): the callback and status
// types that RongIM.connect and getCurrentConnectionStatus use.

public class RongIMClient {
    public enum ErrorCode {
        /** the server could not be reached or failed */
        SERVER_UNAVAILABLE
    }

    public interface ConnectionStatusListener {
        enum ConnectionStatus {
            CONNECTED, DISCONNECTED
        }
    }

    public static abstract class ConnectCallback {
        /** the token is missing or the server refused it */
        public abstract void onTokenIncorrect();

        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);
    }
}
