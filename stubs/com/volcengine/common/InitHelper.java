// Stand-in for the cloud-phone service (a server that commands remote phones and renders their
// screens is not rebuilt here): a plain stand-in that lets the project's code run.
// Preparing the service: it starts the SDK context and reports success on the main thread, as a
// finished plug-in download does.
package com.volcengine.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.volcengine.cloudphone.apiservice.outinterface.InitListener;

public class InitHelper {
    public static final int STATUS_PREPARING = 1;
    public static final int STATUS_READY = 3;

    public interface StartCallBack {
        void onPrepareStart();

        void onFail(int errorCode, String msg);
    }

    private final InitListener initListener;
    private int status;
    private StartCallBack playListener;

    public InitHelper(Context context, int type, String coreVersion, String bundleVersion, Boolean multiProcess, InitListener listener) {
        SDKContext.init(context);
        initListener = listener;
        retryInit();
    }

    public void retryInit() {
        status = STATUS_PREPARING;
        new Handler(Looper.getMainLooper()).post(() -> {
            status = STATUS_READY;
            initListener.initSuccess();
            StartCallBack callBack = playListener;
            playListener = null;
            if (callBack != null) {
                callBack.onPrepareStart();
            }
        });
    }

    public int getInitStatus() {
        return status;
    }

    /** Called once preparation is done (at once if it already is). */
    public void setPlayListener(StartCallBack callBack) {
        if (status == STATUS_READY) {
            callBack.onPrepareStart();
        } else {
            playListener = callBack;
        }
    }

    public void clearPlayerListener() {
        playListener = null;
    }
}
