/*
 * Turns an ML Kit barcode list into one of three outcomes: a retry, an on-screen choice among
 * several codes, or a JSON result returned to the activity. An empty list re-arms the live scan
 * and shows a toast. Otherwise the codes are filtered by BarcodeScan.codeFormats. If multiResult
 * is on and two or more codes remain, ResultViewUpdater draws them. If not, the bitmap is saved to
 * a temp file, each code becomes a JSON object, old cache files are pruned on a background thread,
 * and the JSON string goes to returnResult.
 */
package app.dialog;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import app.image.ImageUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.taldavio.barcodescan.module.BarcodeScan;
import com.taldavio.barcodescan.ui.ScanPreviewActivity;

import java.util.ArrayList;
import java.util.List;

public final class ShowResultTask implements Runnable {
    public final ScanPreviewActivity activity;
    public final List<? extends Barcode> barcodes;
    public final Bitmap bitmap;

    public ShowResultTask(Bitmap bitmap, ScanPreviewActivity activity, List<? extends Barcode> barcodes) {
        this.activity = activity;
        this.barcodes = barcodes;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        Log.e("======", "barcodes.size():" + barcodes.size());
        // With no codes, the live scan (CameraX or Camera2) takes results again before the toast.
        if (barcodes.size() == 0) {
            if (ScanPreviewActivity.isCameraXSupported()) {
                this.activity.cameraXController.analysisHandler.resultPending = true;
            } else {
                this.activity.legacyController.analysis.scanning = true;
            }
            // The toast is built with the activity's own activity field as Context.
            Toast.makeText(this.activity.activity, "未找到二维码或者条形码", Toast.LENGTH_SHORT).show();
        } else {
            ArrayList<Barcode> list = new ArrayList<>();

            // The display and raw values of each detected code are logged before filtering, so
            // dropped codes still appear in the log.
            for (Barcode barcode : barcodes) {
                String message = "barcode-getDisplayValue:" + barcode.getDisplayValue();
                Log.d("xt-log".concat(ShowResultTask.class.getName()), message);
                message = "barcode-getRawValue:" + barcode.getRawValue();
                Log.d("xt-log".concat(ShowResultTask.class.getName()), message);
                // An empty codeFormats set means no filter, so every code is kept. Otherwise only
                // codes whose format integer is in the set pass; for example, with a set holding
                // only the QR format, a detected EAN-13 is dropped.
                if (!BarcodeScan.codeFormats.isEmpty()) {
                    if (BarcodeScan.codeFormats.contains(barcode.getFormat())) {
                        list.add(barcode);
                    }
                } else {
                    list.add(barcode);
                }
            }

            // The overlay is used only when at least two codes pass the filter. With one code, or
            // with multiResult off, the JSON path runs. If the filter removes every code, the JSON
            // path yields an empty array.
            if (this.activity.scanConfig.multiResult && list.size() >= 2) {
                this.activity.runOnUiThread(new ResultViewUpdater(this, list));
            } else {
                JSONArray jsonArray = new JSONArray();


                // One image file is saved per scan and shared by every code's entry; a null Uri
                // from a failed save leaves codeImgPath out.
                Uri uri = ImageUtils.saveBitmapToTempFile(activity, bitmap);

                for (Barcode barcode : list) {
                    Log.e("======", "value:" + barcode.getDisplayValue());
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // codeImgPath is added only for codes that have a bounding box, and only
                        // when both the bitmap and the saved Uri are present.
                        if (barcode.getBoundingBox() != null) {
                            if (bitmap != null) {
                                if (uri != null) {
                                    jsonObject.put("codeImgPath", uri.toString());
                                }
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // codeType and valueType are ML Kit's integer constants rather than names;
                        // codeValue holds the display value, not the raw value.
                        jsonObject.put("codeType", barcode.getFormat());
                        jsonObject.put("codeValue", barcode.getDisplayValue());
                        jsonObject.put("valueType", barcode.getValueType());
                        jsonArray.add(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Pruning runs off the UI thread. The file just saved is under two minutes old, so
                // it survives this pass.
                new Thread(new ClearOldImagesRunnable(this)).start();


                final String json = jsonArray.toJSONString();
                // The activity receives an array string with one object per kept code, holding
                // codeType, codeValue, valueType and, when available, codeImgPath.
                activity.returnResult(json);
            }
        }
    }
}
