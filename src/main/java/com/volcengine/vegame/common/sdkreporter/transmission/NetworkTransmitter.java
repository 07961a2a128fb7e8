/*
 * Base of the reporter's network transport: a connection state machine guarded by STATE_LOCK, plus
 * a set of message receivers guarded by RECEIVER_SET_LOCK. createTransmitter picks the subclass
 * and usage; connect moves IDLE to Connecting and calls the subclass's onConnect with the address
 * from NetworkAddressProvider, then settles on Connected or falls back to IDLE. Subclasses push
 * incoming bytes through receiveNetworkMsg, and each accepted state change is announced to a copy
 * of the receiver set taken under the lock. disconnect forces IDLE, drops all receivers, then
 * calls onDisConnect.
 */
package com.volcengine.vegame.common.sdkreporter.transmission;

import com.volcengine.vegame.common.sdkreporter.BuildConfig;
import com.volcengine.vegame.common.sdkreporter.buffer.ChunkedBuffer;

import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 网络传输组件的基类
 */
public abstract class NetworkTransmitter {

    private static final String TAG = "BaseNetworkTransmitter";

    public enum TransmitterState {
        IDLE, //空闲状态，默认 & 已断连
        Connecting, //已设置位连接中状态
        Connected, //已连接
        Preprocessing, //初始化中
        Transmittable, //允许传输数据
    }

    private final Object RECEIVER_SET_LOCK = new Object();

    /**
     * Created lazily by addNetworkMsgReceiver and set back to null by removeAllNetworkMsgReceiver;
     * every access holds RECEIVER_SET_LOCK.
     */
    private Set<NetworkMsgReceiver> mNetworkMsgReceiverSet;

    private final Object STATE_LOCK = new Object();

    private TransmitterState mCurrentState = TransmitterState.IDLE;

    /**
     * Set only by createTransmitter and used as the address key in connect; a null usage finds no
     * entry, so onConnect receives a null address.
     */
    private TransmitterUsage mCurrentUsage;

    public String mCurrentHost;

    /**
     * 创建通讯组件
     *
     * @return, 通讯组件，null意为创建失败
     */
    public static NetworkTransmitter createTransmitter() {
        TransmitterUsage usage = TransmitterUsage.WebSocket_Feishu_Online;
        // Any failure reading the build setting keeps the Online default; a null setting matches
        // neither usage, and the method then returns null.
        try {
            usage = BuildConfig.NETWORK_ADDRESS_TYPE;
        } catch (Throwable ignore) {
        }
        if (usage == TransmitterUsage.WebSocket_Feishu_BOE || usage == TransmitterUsage.WebSocket_Feishu_Online) {
            NetworkTransmitter transmitter = new QuickWebSocketTransmitter();
            transmitter.mCurrentUsage = usage;
            return transmitter;
        }
        return null;
    }

    /**
     * 建立网络连接
     *
     * @return, 连接结果
     */
    public final ConnectionResult connect() {
        TransmitterState oldState = getCurrentState();
        // A failed switch means the state was not IDLE, and the state read just before decides the
        // answer: a call while Connected returns SUCCESS without reconnecting, and a call while
        // Preprocessing returns INVALID_STATE.
        if (!switchState(TransmitterState.Connecting)) {
            switch (oldState) {
                case Connected:
                case Transmittable:
                    return new ConnectionResult(ConnectionResult.ResultCode.SUCCESS);
                case Connecting:
                    return new ConnectionResult(ConnectionResult.ResultCode.CONNECTING);
                default:
                    return new ConnectionResult(ConnectionResult.ResultCode.INVALID_STATE);
            }
        }
        URI address = NetworkAddressProvider.ADDRESS_MAP.get(mCurrentUsage);
        // onConnect blocks the caller's thread; SUCCESS moves Connecting to Connected, and any
        // other code returns the state to IDLE so connect can be tried again.
        ConnectionResult result = onConnect(address, null);
        switchState(result.code == ConnectionResult.ResultCode.SUCCESS ? TransmitterState.Connected : TransmitterState.IDLE);
        return result;
    }

    /**
     * Reads mCurrentState without locking, so the caller must hold STATE_LOCK. The rules: the same
     * state is never allowed; IDLE can be reached from any other state; Connecting only from IDLE;
     * Connected from Connecting or Preprocessing; Preprocessing from Connecting or Connected;
     * Transmittable only from Preprocessing.
     */
    private boolean isAllowChangeState(TransmitterState _new_state) {
        TransmitterState old_state = mCurrentState;
        if (old_state == _new_state) {
            return false;
        }
        if (_new_state == TransmitterState.Connecting) {
            return old_state == TransmitterState.IDLE;
        }
        if (_new_state == TransmitterState.Connected) {
            return old_state == TransmitterState.Connecting || old_state == TransmitterState.Preprocessing;
        }
        if (_new_state == TransmitterState.Preprocessing) {
            return old_state != TransmitterState.IDLE && old_state != TransmitterState.Transmittable;
        }
        if (_new_state == TransmitterState.Transmittable) {
            return old_state == TransmitterState.Preprocessing;
        }
        return true;
    }

    /**
     * Receivers are called on a copy of the set, so they can add or remove receivers during the
     * callback, and an exception from one receiver is swallowed. When _current_state differs from
     * _new_state, the loop stops after the first receiver that returns normally.
     */
    private void notifyChangeStateIfNeed(TransmitterState _old_state, TransmitterState _current_state, TransmitterState _new_state) {
        Set<NetworkMsgReceiver> receiver_set;
        synchronized (RECEIVER_SET_LOCK) {
            if (mNetworkMsgReceiverSet == null || mNetworkMsgReceiverSet.isEmpty()) {
                return;
            }
            receiver_set = new HashSet<>(mNetworkMsgReceiverSet);
        }
        for (NetworkMsgReceiver receiver : receiver_set) {
            try {
                receiver.onStateChange(_old_state, _new_state);
                if (_current_state != _new_state) {
                    break;
                }
            } catch (Throwable ignore) {
            }
        }
    }

    private void removeAllNetworkMsgReceiver() {
        synchronized (RECEIVER_SET_LOCK) {
            if (mNetworkMsgReceiverSet != null && !mNetworkMsgReceiverSet.isEmpty()) {
                mNetworkMsgReceiverSet.clear();
                mNetworkMsgReceiverSet = null;
            }
        }
    }

    /**
     * 添加网络消息接收者
     *
     * @param _receiver, 网络消息接受者
     */
    public void addNetworkMsgReceiver(NetworkMsgReceiver _receiver) {
        // Null is ignored, and adding a receiver that is already present has no effect because the
        // set keeps one entry per equal receiver.
        if (_receiver == null) {
            return;
        }
        synchronized (RECEIVER_SET_LOCK) {
            if (mNetworkMsgReceiverSet == null) {
                mNetworkMsgReceiverSet = new HashSet<>();
            }
            mNetworkMsgReceiverSet.add(_receiver);
        }
    }

    /**
     * 断开网络连接
     */
    public final void disconnect() {
        // Switching to IDLE before the receivers are removed lets the current receivers hear this
        // final change; the subclass teardown runs last.
        switchState(TransmitterState.IDLE);
        removeAllNetworkMsgReceiver();
        onDisConnect();
    }

    /**
     * 获取目前的域名地址
     */
    public String getCurrentHost() {
        return mCurrentHost;
    }

    /**
     * @return, 目前网络传输组件的状态
     */
    public TransmitterState getCurrentState() {
        synchronized (STATE_LOCK) {
            return mCurrentState;
        }
    }

    /**
     * 实际的建立网络连接的实现
     *
     * @param _address,    目标地址
     * @param _extra_info, 网络连接建立时的额外信息，可能为null
     * @return, 连接结果
     */
    public abstract ConnectionResult onConnect(URI _address, Map<String, String> _extra_info);

    /**
     * 实际的断开网络连接时的实现
     */
    public abstract void onDisConnect();

    /**
     * Subclasses call this for each incoming message. The same array goes to every receiver in a
     * copy of the set, and an exception in one receiver does not stop delivery to the rest.
     */
    public void receiveNetworkMsg(byte[] _msg) {
        Set<NetworkMsgReceiver> receiver_set;
        synchronized (RECEIVER_SET_LOCK) {
            if (mNetworkMsgReceiverSet == null || mNetworkMsgReceiverSet.isEmpty()) {
                return;
            }
            receiver_set = new HashSet<>(mNetworkMsgReceiverSet);
        }
        for (NetworkMsgReceiver receiver : receiver_set) {
            try {
                receiver.onReceiveMsg(_msg);
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * 移除网络消息接收者
     *
     * @param _receiver, 网络消息接受者
     */
    public void removeNetworkMsgReceiver(NetworkMsgReceiver _receiver) {
        if (_receiver == null) {
            return;
        }
        synchronized (RECEIVER_SET_LOCK) {
            if (mNetworkMsgReceiverSet == null || mNetworkMsgReceiverSet.size() == 0) {
                return;
            }
            mNetworkMsgReceiverSet.remove(_receiver);
        }
    }

    /**
     * 切换目前网络传输组件的状态
     *
     * @param _new_state, 新的状态
     * @return, 是否进行了状态变更
     */
    public boolean switchState(TransmitterState _new_state) {
        TransmitterState old_state;
        synchronized (STATE_LOCK) {
            // Returns false, with no notification, when the state is unchanged or the transition
            // is not allowed.
            if (mCurrentState == _new_state || !isAllowChangeState(_new_state)) {
                return false;
            }
            old_state = mCurrentState;
            mCurrentState = _new_state;
        }
        // Notification runs after STATE_LOCK is released. Another thread may therefore change the
        // state again before the receivers run; the receivers then stop hearing this change.
        notifyChangeStateIfNeed(old_state, getCurrentState(), _new_state);
        return true;
    }

    /**
     * 将上报数据进行传输
     *
     * @param _event_data, 事件数据
     * @param _extra_info, 额外信息
     */
    public abstract void transmitEventDataAsync(ChunkedBuffer _event_data, Map<String, String> _extra_info);

    /**
     * Callback for incoming messages and state changes; both methods do nothing by default, so a
     * receiver overrides only what it needs.
     */
    public interface NetworkMsgReceiver {

        /**
         * 处理接受到的网络消息
         *
         * @param _msg, 网络消息内容
         */
        default void onReceiveMsg(byte[] _msg) {
        }

        /**
         * 处理目前传输组件变更状态时的回调
         *
         * @param _old_state,     旧的数据
         * @param _current_state, 当前最新的数据，该数据为真正设置的数据，即{@link NetworkTransmitter#mCurrentState}
         */
        default void onStateChange(TransmitterState _old_state, TransmitterState _current_state) {
        }
    }

    /**
     * Keys of NetworkAddressProvider.ADDRESS_MAP; createTransmitter builds a
     * QuickWebSocketTransmitter for either value.
     */
    public enum TransmitterUsage {
        WebSocket_Feishu_Online, //采用飞书一的网络连接参数进行数据传输的线上包模式
        WebSocket_Feishu_BOE, //采用飞书一的网络连接参数进行数据传输的线下包模式
    }
}
