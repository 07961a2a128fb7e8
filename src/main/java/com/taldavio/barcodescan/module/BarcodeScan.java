/*
 * Turns a JSON option set into scan-screen settings, launches the scanner through ScanLauncher and
 * reports its outcome to a ScanResultCallback as a JSON string. It also reads a content URI into
 * Base64 text on a background thread. The String overload of scanBarCode moves onto the activity's
 * UI thread, parses the text and hands off to the JSONObject overload. That overload fills a
 * default for each absent option and copies the values into a ScanParamsBuilder. Camera device
 * names and accepted numeric formats are published through the public static MODELS and
 * codeFormats fields before the scan starts.
 */
package com.taldavio.barcodescan.module;

import app.activityresult.ActivityResultListener;
import app.scan.analysis.BarcodeScanManager;
import app.scan.config.ScanLineStyle;
import app.scan.config.ScanParams;
import app.scan.config.ScanParamsBuilder;
import launcher.ScanLauncher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;

public class BarcodeScan {

    private static final String TAG = "BarcodeScan";

    /**
     * Keys are device names from the cameraDevice option, each mapped to "yes"; entries are only
     * ever added here, never removed, so names from earlier calls stay in the map.
     */
    public static final HashMap<String, String> MODELS = new HashMap<String, String>();
    /**
     * Rebuilt on every scanBarCode call from supportedFormats and left empty when that option is
     * missing, empty or holds an entry that is not a number.
     */
    public static volatile HashSet<Integer> codeFormats = new HashSet<Integer>();


    /**
     * Assigned on each call, but the result listener below reports through the successCallback
     * parameter, not through this field.
     */
    private ScanResultCallback mCallbackScanResult;
    //扫码结果的回调

    /**
     * 打开扫码界面
     *
     * @param mUniSDKInstance 发起扫码的Activity
     * @param optionsMap      传递到扫码界面的配置参数
     * @param successCallback 扫码结果(成功、失败或取消)的回调
     */
    public void scanBarCode(Activity mUniSDKInstance, JSONObject optionsMap, ScanResultCallback successCallback) {
        Log.d("xt-log" + getClass().getName(), "scanBarCode" + optionsMap);
        // Reset to false before every launch, whatever state an earlier scan left it in.
        BarcodeScanManager.scanning = false;
        mCallbackScanResult = successCallback;
        String cameraDevice = optionsMap.getString("cameraDevice");
        if (!TextUtils.isEmpty(cameraDevice)) {
            // Names are separated by a double hash: "A##B" adds A and B, and the empty piece
            // produced by "A####B" is skipped.
            String[] split = cameraDevice.split("##");
            for (String s : split) {
                if (!TextUtils.isEmpty(s)) {
                    MODELS.put(s, "yes");
                }
            }
        }
        // Each Boolean option takes its default only when the key is absent or null. Vibrate,
        // album picking and zoom default to off; beep, album button, light control and scan
        // picking default to on.
        Boolean showVibrate = optionsMap.getBoolean("showVibrate");
        if (null == showVibrate) {
            showVibrate = false;
        }
        Boolean showBeep = optionsMap.getBoolean("showBeep");
        if (null == showBeep) {
            showBeep = true;
        }
        Boolean showPhotoAlbum = optionsMap.getBoolean("showPhotoAlbum");
        if (null == showPhotoAlbum) {
            showPhotoAlbum = true;
        }
        Boolean photoAlbumPickEnable = optionsMap.getBoolean("photoAlbumPickEnable");
        if (null == photoAlbumPickEnable) {
            photoAlbumPickEnable = false;
        }
        Boolean showLightController = optionsMap.getBoolean("showLightController");
        if (null == showLightController) {
            showLightController = true;
        }
        Boolean supportZoom = optionsMap.getBoolean("supportZoom");
        if (null == supportZoom) {
            //扫描界面是否支持手势缩放
            supportZoom = false;
        }

        Boolean scanPickEnable = optionsMap.getBoolean("scanPickEnable");
        if (null == scanPickEnable) {
            scanPickEnable = true;
        }

        String scanColor = optionsMap.getString("scanColor");
        if (TextUtils.isEmpty(scanColor)) {
            scanColor = "#FF0000";
        }
        String supportedFormats = optionsMap.getString("supportedFormats");
        // Cleared first, so formats from a previous call never carry over into this scan.
        codeFormats.clear();
        if (!TextUtils.isEmpty(supportedFormats)) {
            // A single hash separates formats here, unlike cameraDevice. "1#8" gives {1, 8}, while
            // "1##8" yields an empty piece that fails parsing and empties the whole set.
            String[] formats = supportedFormats.split("#");
            for (String format : formats) {
                try {
                    int constCodeFormat = Integer.parseInt(format);
                    codeFormats.add(constCodeFormat);
                } catch (Exception e) {
                    e.printStackTrace();
                    // One bad entry discards the numbers already added, so the set ends up empty
                    // rather than partial.
                    codeFormats.clear();
                    break;
                }
            }
        }

        String hintText = optionsMap.getString("hintText");

        // An absent or empty hint falls back to the built-in Chinese prompt; the colour below
        // defaults to red "#FF0000" and the size to 14.
        String scanText = TextUtils.isEmpty(hintText) ? "请扫二维码/条形码" : hintText;
        String hintTextColor = optionsMap.getString("hintTextColor");

        String hintTextColorValue = TextUtils.isEmpty(hintTextColor) ? "#FF0000" : hintTextColor;
        Integer hintTextSize = optionsMap.getInteger("hintTextSize");

        int scanHintTextSize = null == hintTextSize ? 14 : hintTextSize;

        // True selects the Grid scan-line style below, otherwise Line. The column default of 30
        // and height default of 300 are passed on whichever style is chosen.
        Boolean useScanStarPointBool = optionsMap.getBoolean("useScanStarPoint");
        if (null == useScanStarPointBool) {
            useScanStarPointBool = false;
        }
        Integer starPointScanLineColumn = optionsMap.getInteger("starPointScanLineColumn");
        if (null == starPointScanLineColumn) {
            starPointScanLineColumn = 30;
        }
        Integer starPointScanLineHeight = optionsMap.getInteger("starPointScanLineHeight");
        if (null == starPointScanLineHeight) {
            starPointScanLineHeight = 300;
        }


        //全屏扫描
        Boolean fullScreenScan = optionsMap.getBoolean("fullScreenScan");
        if (null == fullScreenScan) {
            fullScreenScan = false;
        }

        // Empty or absent flash-light labels fall back to the Chinese "turn on" and "turn off"
        // texts.
        String lightOnHintText = optionsMap.getString("lightOnHintText");
        if (TextUtils.isEmpty(lightOnHintText)) {
            lightOnHintText = "打开闪光灯";
        }

        String lightOffHintText = optionsMap.getString("lightOffHintText");
        if (TextUtils.isEmpty(lightOffHintText)) {
            lightOffHintText = "关闭闪光灯";
        }
        Log.d("xt-log" + getClass().getName(),
                "showVibrate:" + showVibrate
                        + " showBeep:" + showBeep
                        + " showPhotoAlbum" + showPhotoAlbum
                        + " showLightController:" + showLightController
                        + " supportZoom:" + supportZoom
                        + " scanColor:" + scanColor
                        + " hintText:" + scanText
                        + " hintTextColor:" + hintTextColorValue
                        + " hintTextSize:" + scanHintTextSize
                        + " useScanStarPoint:" + useScanStarPointBool
                        + " starPointScanLineColumn:" + starPointScanLineColumn
                        + " starPointScanLineHeight:" + starPointScanLineHeight
                        + " fullScreenScan:" + fullScreenScan
                        + " lightOnHintText:" + lightOnHintText
                        + " lightOffHintText:" + lightOffHintText);

        // Without an activity nothing is launched and the callback is not called, so the caller
        // receives no result at all.
        if (null != mUniSDKInstance) {
            ScanParamsBuilder params = new ScanParamsBuilder();
            params.showVibrate = showVibrate;
            params.showBeep = showBeep;
            params.showPhotoAlbum = showPhotoAlbum;
            params.photoAlbumPickEnable = photoAlbumPickEnable;
            params.showLightController = showLightController;
            params.hintTextColor = hintTextColorValue;
            params.hintTextSize = scanHintTextSize;
            params.hintText = scanText;
            params.scanColor = scanColor;
            params.supportZoom = supportZoom;
            if (useScanStarPointBool) {
                params.scanLineStyle = ScanLineStyle.Grid;
            } else {
                params.scanLineStyle = ScanLineStyle.Line;
            }
            params.starPointScanLineColumn = starPointScanLineColumn;
            params.starPointScanLineHeight = starPointScanLineHeight;
            params.fullScreenScan = fullScreenScan;
            params.lightOffHintText = lightOffHintText;
            params.lightOnHintText = lightOnHintText;
            params.scanPickEnable = scanPickEnable;
            // The listener captures successCallback and answers every handled outcome with a JSON
            // object holding a statusCode field.
            ScanLauncher.startScan(mUniSDKInstance, new ScanParams(params),
                    new ActivityResultListener() {
                        @Override
                        public void onActivityResult(int resultCode, Intent data) {
                            // 0: 成功, 1: 失败, 2: 取消
                            switch (resultCode) {
                                // Result codes other than 0, 1 and 2 match no case and produce no
                                // callback.
                                case 0: {
                                    String resultSuccess = data.getStringExtra("INTENT_KEY_RESULT_SUCCESS");
                                    Log.d("xt-log" + getClass().getName(), "resultSuccess:" + resultSuccess);
                                    JSONObject result = new JSONObject();
                                    result.put("statusCode", "success");
                                    // The success extra is parsed as JSON array text, and its
                                    // elements become scanResults, e.g.
                                    // {"statusCode":"success","scanResults":[...]}.
                                    result.put("scanResults", JSONArray.parseArray(resultSuccess));
                                    successCallback.onResult(result.toJSONString());
                                    break;
                                }
                                case 2: {
                                    Log.d("xt-log" + getClass().getName(), "RESULT_CANCel");
                                    JSONObject result = new JSONObject();
                                    result.put("statusCode", "canceled");
                                    // A cancel sends only the status; no scanResults key is added.
                                    successCallback.onResult(result.toJSONString());
                                    break;
                                }
                                case 1: {
                                    String resultError = data.getStringExtra("INTENT_KEY_RESULT_ERROR");
                                    Log.d("xt-log" + getClass().getName(), "resultError:" + resultError);
                                    JSONObject result = new JSONObject();
                                    // On failure statusCode carries the error text itself rather
                                    // than a fixed word. Callers should treat any value other than
                                    // "success" and "canceled" as an error.
                                    result.put("statusCode", resultError);
                                    successCallback.onResult(result.toJSONString());
                                    break;
                                }
                            }
                        }
                    });
        } else {
            Log.d("xt-log" + getClass().getName(), "mUniSDKInstance.getContext() is null");
        }
    }

    /**
     * The activity is dereferenced immediately, so unlike the other overload a null activity
     * throws here instead of just logging.
     */
    public void scanBarCode(Activity mUniSDKInstance, String argOptionsMap, ScanResultCallback scanResultCallback) {
        mUniSDKInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Parsing happens on the UI thread inside the posted task, so the JSONObject
                // overload always runs there after this call has returned.
                JSONObject options = JSONObject.parseObject(argOptionsMap);
                scanBarCode(mUniSDKInstance, options, scanResultCallback);
            }
        });
    }

    /**
     * Returns nothing directly. The Base64 text, or an "error:"-prefixed message, arrives through
     * callback on the worker thread, not the UI thread.
     */
    public void getImageBase64(final Activity mUniSDKInstance, String url, ImgCallback callback) {
        Uri uri = Uri.parse(url);
        if (null != uri) {
            // Queued on the shared single-thread executor, so several image reads run one after
            // another in request order.
            ThreadPoolManager.getInstance().runTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputStream is = mUniSDKInstance.getContentResolver().openInputStream(uri);
                        // Read to the end: available() may report less than the whole content.
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] chunk = new byte[8192];
                        for (int n; (n = is.read(chunk)) != -1; ) {
                            out.write(chunk, 0, n);
                        }
                        byte[] buffer = out.toByteArray();
                        is.close();
                        // Base64.DEFAULT inserts line breaks into the output, so callers receive
                        // multi-line text.
                        String result = Base64.encodeToString(buffer, Base64.DEFAULT);
                        callback.callback(result);
                    } catch (Exception e) {
                        Log.e("xt-log" + getClass().getName(), "e:"+e.getLocalizedMessage());
                        // Any exception from opening, reading or encoding ends here, and the
                        // caller tells it apart from image data by the "error:" prefix.
                        callback.callback("error:" + e.getLocalizedMessage());
                    }
                }
            });
        }
    }
}
