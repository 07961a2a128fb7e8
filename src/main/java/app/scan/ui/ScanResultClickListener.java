/*
 * Handles a tap on one detected barcode by returning, through the preview activity, a one-element
 * JSON array that describes it. The result point view's listener is cast to ResultHider, whose
 * activity both saves the frame bitmap and receives the result. When the barcode has a bounding
 * box and a bitmap exists, the frame goes to a temp file whose URI is stored as codeImgPath, and a
 * HideResultTask starts on a new thread.
 */
package app.scan.ui;

import app.dialog.HideResultTask;
import app.dialog.ResultHider;
import app.image.ImageUtils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.taldavio.barcodescan.ui.ScanPreviewActivity;
import com.taldavio.barcodescan.view.ScanResultPointView;

public final class ScanResultClickListener implements View.OnClickListener {
    public final ScanResultPointView resultPointView;
    public final Barcode barcode;

    public ScanResultClickListener(ScanResultPointView view, Barcode barcode) {
        this.resultPointView = view;
        this.barcode = barcode;
    }

    @Override
    public void onClick(View v) {
        ScanListener listener = resultPointView.listener;
        if (listener != null) {
            Bitmap bitmap = resultPointView.bitmap;
            ResultHider hider = (ResultHider) listener;
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            try {
                if (barcode.getBoundingBox() != null && bitmap != null) {
                    Uri uri = ImageUtils.saveBitmapToTempFile(hider.activity, bitmap);
                    if (uri != null) {
                        object.put("codeImgPath", uri.toString());
                    }
                    new Thread(new HideResultTask(hider)).start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failure while saving the image is only printed; the code fields are still filled
            // and the result is still returned.
            try {
                // Format and value type are stored as ML Kit's integer constants.
                object.put("codeType", Integer.valueOf(barcode.getFormat()));
                object.put("codeValue", barcode.getDisplayValue());
                object.put("valueType", Integer.valueOf(barcode.getValueType()));
                array.add(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ScanPreviewActivity activity = hider.activity;
            activity.returnResult(array.toJSONString());
        }
    }
}
