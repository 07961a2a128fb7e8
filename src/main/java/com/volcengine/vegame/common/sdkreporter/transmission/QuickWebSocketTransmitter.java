/*
 * WebSocket implementation of NetworkTransmitter. onConnect builds a new wss socket, or reuses an
 * open one, through an HttpDispatcher, then waits on CONNECT_LOCK until a listener callback
 * (onOpen, onResponse or onDisConnect) publishes a result through notifyConnectionResult, or until
 * 30 seconds pass. mCurrentConnectionResult is the value shared between the connecting thread and
 * these callbacks. Incoming text and binary frames go to receiveNetworkMsg, a close moves the
 * state to IDLE, and transmitEventDataAsync sends a buffer's bytes on the current socket.
 */
package com.volcengine.vegame.common.sdkreporter.transmission;

import android.util.Log;

import com.bytedance.http.Call;
import com.bytedance.http.HttpDispatcher;
import com.bytedance.http.HttpRequest;
import com.bytedance.http.HttpResponse;
import com.bytedance.http.HttpUrl;
import com.bytedance.http.WebSocket;
import com.bytedance.http.WebSocketListener;
import com.volcengine.vegame.common.sdkreporter.LogUtils;
import com.volcengine.vegame.common.sdkreporter.buffer.ChunkedBuffer;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class QuickWebSocketTransmitter extends NetworkTransmitter implements WebSocketListener {

    private static final String WSS_PROTOCOL_HEAD = "wss://";

    private static final String WS_PROTOCOL_HEAD = "ws://";

    private static final String TAG = "QuickWebSocketTransmitter";

    private final Object CONNECT_LOCK = new Object();

    private final HttpDispatcher mHttpDispatcher;

    private WebSocket mWebSocket;

    private ConnectionResult mCurrentConnectionResult = new ConnectionResult(ConnectionResult.ResultCode.UNCONNECTED);

    public QuickWebSocketTransmitter() {
        mHttpDispatcher = new HttpDispatcher.Builder()
                .retryCount(3)
                .retryInterval(5000, TimeUnit.MILLISECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .logger(false)
                .build();
    }

    private void disconnectWebSocket() {
        if (mWebSocket == null) {
            return;
        }
        try {
            mWebSocket.cancel();
        } catch (Throwable e) {
            LogUtils.e(TAG, "failed to cancel web socket...", e);
        }
        mWebSocket = null;
    }

    /**
     * The socket is reused only when it is open and its request URI equals the new address; a null
     * address, any missing piece, or an exception during the comparison forces a new socket. Reuse
     * makes onConnect return SUCCESS without a new handshake.
     */
    private boolean needCreateWebSocket(URI _uri) {
        if (mWebSocket == null || _uri == null) {
            return true;
        }
        if (!mWebSocket.isOpen()) {
            return true;
        }
        HttpRequest request = mWebSocket.request();
        if (request == null) {
            return true;
        }
        HttpUrl oldUrl = request.url();
        if (oldUrl == null) {
            return true;
        }
        boolean equalUri;
        try {
            equalUri = _uri.equals(oldUrl.uri());
        } catch (Throwable ignore) {
            return true;
        }
        return !equalUri;
    }

    /**
     * Once the waiting thread has recorded CONNECTED_TIMEOUT, later callbacks cannot overwrite it,
     * so a late onOpen or error does not change the result that attempt reported; the next
     * onConnect resets the value to UNCONNECTED.
     */
    private void notifyConnectionResult(ConnectionResult.ResultCode _code) {
        synchronized (CONNECT_LOCK) {
            if (mCurrentConnectionResult.code != ConnectionResult.ResultCode.CONNECTED_TIMEOUT) {
                mCurrentConnectionResult = new ConnectionResult(_code);
                CONNECT_LOCK.notifyAll();
            }
        }
    }

    @Override
    public void onClosed(Call call, int code, String reason) {
        // Goes through switchState, so receivers are told; IDLE is allowed from any other state.
        switchState(TransmitterState.IDLE);
    }

    @Override
    public void onClosing(Call call, int code, String reason) {
    }

    @Override
    public ConnectionResult onConnect(URI _address, Map<String, String> _extra_info) {
        if (_address == null) {
            return new ConnectionResult(ConnectionResult.ResultCode.INVALID_HOST_ADDRESS);
        }
        mCurrentHost = _address.getHost();
        if (needCreateWebSocket(_address)) {
            disconnectWebSocket();
            mCurrentConnectionResult = new ConnectionResult(ConnectionResult.ResultCode.UNCONNECTED);
            HttpRequest.Builder request_builder = new HttpRequest.Builder()
                    .get()
                    .wss()
                    .addHost(mCurrentHost)
                    .addPathSegment(_address.getPath());
            // URI.getPort returns -1 when the address has no port, so only an explicit positive
            // port is put on the request.
            if (_address.getPort() > 0) {
                request_builder.port(_address.getPort());
            }
            HttpRequest request = request_builder.build();
            mWebSocket = mHttpDispatcher.newWebSocket(request);
            mWebSocket.enqueue(this);
            try {
                synchronized (CONNECT_LOCK) {
                    // Checking before the wait covers a callback that published its result between
                    // enqueue and this block; without the check, that notify would be missed and
                    // the wait would run its full 30 seconds. A result still UNCONNECTED after the
                    // wait, whether from the timeout or from onDisConnect, becomes
                    // CONNECTED_TIMEOUT.
                    if (mCurrentConnectionResult.code == ConnectionResult.ResultCode.UNCONNECTED) {
                        CONNECT_LOCK.wait(30_000);
                    }
                    if (mCurrentConnectionResult.code == ConnectionResult.ResultCode.UNCONNECTED) {
                        mCurrentConnectionResult = new ConnectionResult(ConnectionResult.ResultCode.CONNECTED_TIMEOUT);
                    }
                }
            } catch (InterruptedException e) {
                return new ConnectionResult(ConnectionResult.ResultCode.CONNECTING_INTERRUPT);
            }
            Log.e("SDK_REPORTER_TAG","the result connection is "+mCurrentConnectionResult.code.name());
            return mCurrentConnectionResult;
        }
        mCurrentConnectionResult = new ConnectionResult(ConnectionResult.ResultCode.SUCCESS);
        return mCurrentConnectionResult;
    }

    @Override
    public void onDiagnosis(Call call, HttpResponse response) {
        LogUtils.e(TAG, "[onDiagnosis]: " + response.code() + "; " + response.message());
    }

    @Override
    public void onDisConnect() {
        disconnectWebSocket();
        // Wakes any thread waiting in onConnect; because the published code is UNCONNECTED, that
        // thread reports CONNECTED_TIMEOUT.
        notifyConnectionResult(ConnectionResult.ResultCode.UNCONNECTED);
    }

    @Override
    public void onMessage(Call call, String text) {
        // Text frames reach receivers as bytes in the platform default charset.
        receiveNetworkMsg(text.getBytes());
    }

    @Override
    public void onMessage(Call call, byte[] bytes) {
        receiveNetworkMsg(bytes);
    }

    @Override
    public void onOpen(Call call) {
        notifyConnectionResult(ConnectionResult.ResultCode.SUCCESS);
    }

    @Override
    public void onResponse(Call call, HttpResponse response) {
        Log.e("SDK_REPORTER_TAG","[onResponse]: " + response.code() + "; " + response.message());
        ConnectionResult.ResultCode code;
        // Negative response codes are mapped to results in branch order. Any other code publishes
        // UNKNOWN_ERROR only if a result is already recorded; while the attempt is still
        // UNCONNECTED it is ignored, and onConnect keeps waiting for onOpen or the timeout.
        if (response.code() == -8) {
            code = ConnectionResult.ResultCode.CONNECTED_TIMEOUT;
        } else if (response.code() == -11 || response.code() == -13 || response.code() == -14 || response.code() == -15) {
            code = ConnectionResult.ResultCode.UN_SECURITY;
        } else if (response.code() == -15 || response.code() == -6) {
            code = ConnectionResult.ResultCode.UNKNOWN_HOST;
        } else if (mCurrentConnectionResult.code != ConnectionResult.ResultCode.UNCONNECTED) {
            code = ConnectionResult.ResultCode.UNKNOWN_ERROR;
        } else {
            return;
        }
        notifyConnectionResult(code);
    }

    @Override
    public void transmitEventDataAsync(ChunkedBuffer _event_data, Map<String, String> _extra_info) {
        try {
            // Any failure, including having no socket yet, is swallowed, so the caller gets no
            // sign that nothing was sent.
            mWebSocket.send(_event_data.toByteArray());
        } catch (Throwable ignore) {
        }
    }
}
