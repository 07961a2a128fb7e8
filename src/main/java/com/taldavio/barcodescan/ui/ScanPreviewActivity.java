/*
 * Runs a full-screen barcode scanning screen that previews the camera, draws a viewfinder and
 * action menu, and hands decoded codes back to the caller as a JSON array string. onCreate reads
 * ScanParams from the intent and picks CameraX or a Camera2 controller by device model through
 * isCameraXSupported. It wires listener adapters to this activity and starts the camera once
 * camera permission is held. handleScanResult turns a list of detected barcodes into JSON for
 * returnResult and exit, or, for several codes with showResultPoints, shows them on the point
 * view. The static activityRef and the scanning flags on the controllers are the state this class
 * sets for the other classes it wires in.
 */
package com.taldavio.barcodescan.ui;

import app.camera.Camera2Controller;
import app.camera.CameraBindTask;
import app.camera.CameraController;
import app.camera.CaptureResultForwarder;
import app.dialog.ClearCacheOnResumeTask;
import app.dialog.ClearCacheOnStartTask;
import app.dialog.DecodeTask;
import app.dialog.EmptyDialogClickListener;
import app.dialog.HideCallbackAdapter;
import app.dialog.ResultCallbackAdapter;
import app.dialog.ResultHider;
import app.dialog.ResultListenerAdapter;
import app.dialog.ScanLineStyle;
import app.dialog.ScanResultCallback;
import app.image.ImageUtils;
import app.scan.config.ScanParamsBuilder;
import app.scan.config.ScanParams;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.taldavio.barcodescan.R;
import com.taldavio.barcodescan.module.BarcodeScan;
import com.taldavio.barcodescan.view.ScanActionMenuView;
import com.taldavio.barcodescan.view.ScanResultPointView;
import com.taldavio.barcodescan.view.ViewfinderView;

import java.lang.ref.WeakReference;
import java.util.List;

public class ScanPreviewActivity extends AppCompatActivity {
    /**
     * Static weak handle to the live instance, set in onCreate and cleared in exit. It is a raw
     * type, so get() returns Object and callers cast it, as onCreate does when building the
     * CameraX controller.
     */
    public static WeakReference activityRef;
    public TextureView textureView;
    public ViewfinderView viewfinderView;
    public PreviewView previewView;
    public ScanActionMenuView actionMenuView;
    public RelativeLayout rootLayout;
    public ScanResultPointView resultPointView;
    /**
     * onCreate creates only one of cameraXController and legacyController, chosen by
     * isCameraXSupported, and the other stays null. Every use therefore goes through the same
     * check.
     */
    public CameraController cameraXController;
    public Camera2Controller legacyController;
    public ScanParams scanConfig;
    public View fakeStatusBar;
    /**
     * Set to this in onCreate and used as the Context for display metrics, gallery image decoding
     * and the status bar height lookup.
     */
    public ScanPreviewActivity activity;
    /**
     * Mirrors the torch state for the menu; turnOffFlash only acts while it is true.
     */
    public boolean flashOn = false;

    /**
     * CameraX is used unless the device model is listed in {@link BarcodeScan#MODELS}.
     */
    public static boolean isCameraXSupported() {
        // A model missing from MODELS gives null, which TextUtils.isEmpty treats as empty, so such
        // devices use CameraX; only a non-empty entry selects the Camera2 path.
        return TextUtils.isEmpty(BarcodeScan.MODELS.get(Build.MODEL));
    }

    /**
     * Each returned item is a JSON object with codeType (the ML Kit format constant), codeValue
     * (the display value) and valueType. It also has codeImgPath when the saved image has a URI,
     * e.g. one code gives
     * [{"codeImgPath":"<uri>","codeType":...,"codeValue":...,"valueType":...}].
     */
    public static void handleScanResult(Bitmap srcBitmap, ScanPreviewActivity scanActivity, List<Barcode> scanResults) {
        // The bitmap is saved before branching, so it is written even when the point view is shown
        // and the URI goes unused; a null URI only drops the codeImgPath key.
        Uri imageUri = ImageUtils.saveBitmapToTempFile(scanActivity, srcBitmap);
        // Exactly one code is returned at once. Zero or several fall through: with
        // showResultPoints the point view is shown, otherwise every code is returned, so an empty
        // list returns "[]".
        if (scanResults.size() == 1) {
            Log.d("xt-log" + scanActivity.getClass().getName(), scanResults.get(0).toString());

            Barcode barcode = scanResults.get(0);
            JSONArray jsonArray = new JSONArray();
            JSONObject dataItem = new JSONObject();
            try {
                // For a single code, the image path is added only when the barcode has a bounding
                // box and the bitmap is non-null. The ClearCacheOnStartTask thread starts under
                // the same condition.
                if (barcode.getBoundingBox() != null && srcBitmap != null) {
                    if(imageUri !=null) {
                        dataItem.put("codeImgPath", imageUri.toString());
                    }
                    Thread thread = new Thread(new ClearCacheOnStartTask(scanActivity));
                    thread.start();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // A separate try, so a failure while adding the image path or starting the thread
            // still lets the code fields be added and returned.
            try {
                dataItem.put("codeType", barcode.getFormat());
                dataItem.put("codeValue", barcode.getDisplayValue());
                dataItem.put("valueType", barcode.getValueType());
                jsonArray.add(dataItem);
            } catch (Exception e) {
                Log.e("xt-log" + scanActivity.getClass().getName(), "e:" + e.getLocalizedMessage());

            }

            // returnResult calls exit, so the activity finishes right after this single result.
            scanActivity.returnResult(jsonArray.toJSONString());
        } else if (scanActivity.scanConfig.showResultPoints) {
            //多个二维码识别
            DisplayMetrics displayMetrics = scanActivity.activity.getResources().getDisplayMetrics();
            // The screen size is stored on the point view before showPoints, which receives only
            // the bitmap and the list. Nothing is returned here; onBackPressed later hides the
            // view and resumes live scanning.
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            ScanResultPointView pointView = scanActivity.resultPointView;
            pointView.screenHeight = screenHeight;
            pointView.screenWidth = screenWidth;
            pointView.showPoints(srcBitmap, scanResults);
            scanActivity.resultPointView.setVisibility(View.VISIBLE);
        } else {
            // All codes are returned in list order, and each item carries the same codeImgPath
            // because only one image was saved.
            Thread thread = new Thread(new ClearCacheOnResumeTask(scanActivity));
            thread.start();
            JSONArray jsonArray = new JSONArray();
            JSONObject dataItem;
            for (Barcode barcode : scanResults) {
                dataItem = new JSONObject();
                if(imageUri !=null) {
                    dataItem.put("codeImgPath", imageUri.toString());
                }
                dataItem.put("codeType", barcode.getFormat());
                dataItem.put("codeValue", barcode.getDisplayValue());
                dataItem.put("valueType", barcode.getValueType());
                jsonArray.add(dataItem);
            }
            scanActivity.returnResult(jsonArray.toJSONString());
        }
    }

    /**
     * Shuts the screen in a fixed order. The torch goes off while the camera is still open, the
     * static reference is cleared, the viewfinder stops, the controller is released, the camera
     * views are detached, then the activity finishes.
     */
    public final void exit() {
        turnOffFlash();
        activityRef = null;
        viewfinderView.stop();
        if (isCameraXSupported()) {
            cameraXController.release();
        } else {
            // Exceptions from closing the Camera2 path are ignored so the views are still removed
            // and finish still runs.
            try {
                legacyController.close();
            } catch (Exception e) {
            }
        }
        rootLayout.removeView(viewfinderView);
        rootLayout.removeView(previewView);
        rootLayout.removeView(actionMenuView);
        finish();
        // An exitAnimation of 0 means none was configured, so the bundled slide-out animation is
        // used. overridePendingTransition follows finish so it applies to this exit.
        int animation = scanConfig.exitAnimation;
        if (animation == 0) {
            animation = R.anim.mn_scan_activity_bottom_out;
        }
        overridePendingTransition(0, animation);
    }

    /**
     * Runs only once camera permission is granted: from onCreate when it is already held, or from
     * the 10011 permission result.
     */
    public final void startCamera() {
        if (isCameraXSupported()) {
            CameraController controller = cameraXController;
            // The provider future is stored on the controller, and CameraBindTask runs on the main
            // thread when it completes, so binding finishes after this method returns.
            controller.unbindCamera = ProcessCameraProvider.getInstance(controller.appContext);
            controller.unbindCamera.addListener(new CameraBindTask(controller),
                    ContextCompat.getMainExecutor(controller.appContext));
        } else {
            legacyController.start2();
        }
    }

    /**
     * 调用手机相册
     */
    public final void openGallery() {
        // A missing permission triggers a request with code 10012 and an early return, and
        // onRequestPermissionsResult calls openGallery again on grant. Below Android 6.0 nothing
        // is checked at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 及更高版本请求 READ_MEDIA_IMAGES
            if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 10012);
                return;
            }
        } else  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Only READ_EXTERNAL_STORAGE decides whether to ask, but both storage permissions
                // are requested together.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 10012);
                return;
            }
        }

        Intent innerIntent = new Intent();
        innerIntent.setAction(Intent.ACTION_GET_CONTENT);
        innerIntent.setType("image/*");
        Intent wrapperIntent = Intent.createChooser(innerIntent, "选择图片");
        // Request code 10010 is the one onActivityResult matches.
        this.startActivityForResult(wrapperIntent, 10010);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled picks are ignored. A null intent or an image that
        // fails to decode returns without touching the scan state, so live scanning carries on.
        if (requestCode == 10010 && resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }

            Uri originUri = data.getData();
            // 解码图片
            Bitmap decodeAbleBitmap = ImageUtils.decodeSampledBitmap(activity, originUri);
            if (decodeAbleBitmap == null) {
                Log.e("======", "decodeAbleBitmap == null");
                return;
            }
            // Live analysis is switched off on whichever controller exists before the picked image
            // is decoded on its own thread.
            if (isCameraXSupported()) {
                cameraXController.analysisHandler.resultPending = false;//停止拍摄扫描
            } else {
                legacyController.analysis.scanning = false;
            }
            //解析二维码图片
            Thread thread = new Thread(new DecodeTask(this, decodeAbleBitmap));
            thread.start();
        }
    }



    @Override
    public final void onBackPressed() {
        // While the point view is shown, back resumes live scanning and clears that view instead
        // of leaving. Otherwise the screen closes with result code 2 and an empty intent.
        if (resultPointView.getVisibility() == View.VISIBLE) {
            if (isCameraXSupported()) {
                cameraXController.analysisHandler.resultPending = true;//恢复拍摄扫描
            } else {
                legacyController.analysis.scanning = true;//恢复拍摄扫描
            }

            resultPointView.container.removeAllViews();
            resultPointView.setVisibility(View.GONE);
        } else {
            setResult(2, new Intent());
            exit();
        }
    }

    /**
     * Order matters: activityRef is set before the CameraX controller is built from it, scanConfig
     * is resolved before any view or controller reads it, and the camera starts last.
     */
    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.mn_scan_activity_scan_preview);
        activity = this;
        activityRef = new WeakReference(this);
        // With no config extra, a ScanParams built from default ScanParamsBuilder values is used.
        scanConfig = (ScanParams) getIntent().getSerializableExtra("INTENT_KEY_CONFIG_MODEL");
        if (scanConfig == null) {
            scanConfig = new ScanParams(new ScanParamsBuilder());
        }
        rootLayout = findViewById(R.id.rl_act_root);
        previewView = findViewById(R.id.previewView);
        textureView = (TextureView) findViewById(R.id.texture_view);
        previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        fakeStatusBar = (View) findViewById(R.id.fakeStatusBar);
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinderView);
        actionMenuView = (ScanActionMenuView) findViewById(R.id.action_menu_view);
        resultPointView = (ScanResultPointView) findViewById(R.id.result_point_view);
        // Camera2 devices draw into the TextureView, so it is shown and the CameraX PreviewView is
        // hidden.
        if (!isCameraXSupported()) {
            textureView.setVisibility(View.VISIBLE);
            previewView.setVisibility(View.GONE);
        }
        actionMenuView.setOnScanActionMenuListener(new HideCallbackAdapter(this));
        resultPointView.setOnResultPointClickListener(new ResultHider(this));
        viewfinderView.setScanConfig(scanConfig);
        resultPointView.setScanConfig(scanConfig);

        // The menu is set up directly: the flash label starts at the off text, the flash row
        // follows showFlashLight, and the album button is hidden when showPhotoAlbum is false.
        ScanActionMenuView menuView = actionMenuView;
        menuView.scanConfig = scanConfig;
        menuView.menuContainer.setVisibility(View.VISIBLE);
        menuView.flashText.setText(menuView.scanConfig.flashOffText);
        if (menuView.scanConfig.showFlashLight) {
            menuView.flashLayout.setVisibility(View.VISIBLE);
        } else {
            menuView.flashLayout.setVisibility(View.GONE);
        }
        if (!menuView.scanConfig.showPhotoAlbum) {
            menuView.albumView.setVisibility(View.GONE);
        }

        // Beep and vibration flags are copied onto whichever controller is built, and its result
        // callbacks reach this activity through adapters.
        if (isCameraXSupported()) {
            cameraXController = new CameraController((Context) activityRef.get(), this.previewView);
            cameraXController.focusHelper = scanConfig;
            cameraXController.feedback.beepEnabled = scanConfig.showBeep;
            cameraXController.feedback.vibrateOn = scanConfig.showVibrate;
            cameraXController.resultListener = new ResultListenerAdapter(this);
        } else {
            legacyController = new Camera2Controller(getApplicationContext(), this.textureView, new ScanResultCallback());
            legacyController.feedback.beepEnabled = scanConfig.showBeep;
            legacyController.feedback.vibrateOn = scanConfig.showVibrate;
            legacyController.dispatcher = new ResultCallbackAdapter(this);
            legacyController.analysis.listener = new CaptureResultForwarder(legacyController);
        }

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // 透明状态栏
        Window window = ((Activity) new WeakReference(this).get()).getWindow();
        // The layout is drawn under a transparent status bar. fakeStatusBar is sized to the system
        // status_bar_height dimension and painted with statusBarColor to fill that strip.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.setStatusBarColor(Color.TRANSPARENT);
        int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        window.getDecorView().setSystemUiVisibility(option);

        Context context = activity;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = context.getResources().getDimensionPixelSize(resourceId);
        ViewGroup.LayoutParams param = fakeStatusBar.getLayoutParams();
        param.height = height;
        fakeStatusBar.setLayoutParams(param);

        ScanParams options = scanConfig;
        String color1 = options.statusBarColor;
        // statusBarColor must be a string Color.parseColor accepts, such as "#000000"; otherwise
        // it throws and onCreate fails.
        fakeStatusBar.setBackgroundColor(Color.parseColor(color1));

        // Without camera permission the request uses code 10011 and the camera starts later from
        // onRequestPermissionsResult; below Android 6.0 it starts at once.
        if (currentapiVersion >= android.os.Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{Manifest.permission.CAMERA}, 10011);

            } else {
                startCamera();
            }
        } else {
            startCamera();
        }

    }

    /**
     * Close exceptions on the Camera2 path are swallowed so super.onDestroy always runs.
     */
    @Override
    public final void onDestroy() {
        if (isCameraXSupported()) {
            cameraXController.release();
        } else {
            try {
                legacyController.close();
            } catch (Exception e) {
            }
        }
        super.onDestroy();

    }

    @Override
    public final void onResume() {
        // Only the superclass call; no camera work happens on resume.
        super.onResume();

    }

    /**
     * A refusal of either request shows the same dialog, with a ScanLineStyle positive listener
     * and an EmptyDialogClickListener negative one. The superclass is called last in every case.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 10011) {
            // Only the first entry is checked. For 10012 that is READ_MEDIA_IMAGES on Android 13
            // and later, and WRITE_EXTERNAL_STORAGE below it. An interrupted request gives empty
            // arrays and counts as refused.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.bar_goto_setting)
                        .setPositiveButton(R.string.bar_sure, new ScanLineStyle(this))
                        .setNegativeButton(R.string.bar_cancel, new EmptyDialogClickListener())
                        .create().show();
            }
        } else if (requestCode == 10012) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            } else {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.bar_goto_setting)
                        .setPositiveButton(R.string.bar_sure, new ScanLineStyle(this))
                        .setNegativeButton(R.string.bar_cancel, new EmptyDialogClickListener())
                        .create().show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Does nothing while flashOn is false. Otherwise it resets the menu to its off icon and text,
     * then switches the torch off on the active controller.
     */
    public final void turnOffFlash() {
        if (flashOn) {
            flashOn = false;
            ScanActionMenuView menuView = actionMenuView;
            menuView.flashIcon.setImageResource(R.drawable.mn_icon_scan_flash_light_off);
            menuView.flashText.setText(menuView.scanConfig.flashOffText);
            if (isCameraXSupported()) {
                Camera cameraObj = cameraXController.camera;
                // The CameraX camera field may still be null, in which case the torch call is
                // skipped.
                if (cameraObj != null) {
                    cameraObj.getCameraControl().enableTorch(false);
                }
            } else {
                legacyController.updatePreviewTorchOff();
            }
        }
    }

    /**
     * Result code 0, numerically Activity.RESULT_CANCELED, carries the JSON string under
     * INTENT_KEY_RESULT_SUCCESS. exit runs before the result is logged.
     */
    public final void returnResult(String result) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_KEY_RESULT_SUCCESS", result);
        setResult(0, intent);
        exit();
        Log.d("xt-log" + this.getClass().getName(), result);
    }
}
