package app.scan.config;

import java.io.Serializable;

/**
 * The scan screen's configuration, handed to it in the Intent.
 */
public class ScanParams implements Serializable {
    public final boolean showVibrate;
    public final boolean showBeep;
    public final boolean showPhotoAlbum;
    /** Several codes in the live frame: show the overlay to pick one. */
    public final boolean showResultPoints;
    /** Several codes in an album image: show the overlay to pick one. */
    public final boolean multiResult;
    public final boolean showFlashLight;
    public final String flashOnText;
    public final String flashOffText;
    public final String hintText;
    public final String hintTextColor;
    public final int hintTextSize;
    public final String scanColor;
    public final ScanLineStyle scanLineStyle;
    public final int gridColumn;
    public final int gridHeight;
    public final boolean fullScreenScan;
    /** Pinch zoom and tap focus on the preview. */
    public final boolean scaleGestureEnabled;
    public final String statusBarColor = "#00000000";
    /** 0 means the built-in exit animation. */
    public final int exitAnimation = 0;

    public ScanParams(ScanParamsBuilder builder) {
        showVibrate = builder.showVibrate;
        showBeep = builder.showBeep;
        showPhotoAlbum = builder.showPhotoAlbum;
        showResultPoints = builder.scanPickEnable;
        multiResult = builder.photoAlbumPickEnable;
        showFlashLight = builder.showLightController;
        flashOnText = builder.lightOnHintText;
        flashOffText = builder.lightOffHintText;
        hintText = builder.hintText;
        hintTextColor = builder.hintTextColor;
        hintTextSize = builder.hintTextSize;
        scanColor = builder.scanColor;
        scanLineStyle = builder.scanLineStyle;
        gridColumn = builder.starPointScanLineColumn;
        gridHeight = builder.starPointScanLineHeight;
        fullScreenScan = builder.fullScreenScan;
        scaleGestureEnabled = builder.supportZoom;
    }
}
