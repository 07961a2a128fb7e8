/*
 * Plain public fields holding the defaults that ScanParams copies. Several take other names there:
 * scanPickEnable becomes showResultPoints, photoAlbumPickEnable becomes multiResult, and
 * supportZoom becomes scaleGestureEnabled.
 */
package app.scan.config;

/**
 * The scan options as BarcodeScan reads them, with their defaults; ScanParams is built from it.
 */
public class ScanParamsBuilder {
    public boolean showVibrate = false;
    public boolean showBeep = true;
    public boolean showPhotoAlbum = true;
    public boolean photoAlbumPickEnable = false;
    public boolean showLightController = true;
    public String hintText = "请扫二维码/条形码";
    /**
     * Colors are given as hex strings with a leading hash, such as this red.
     */
    public String hintTextColor = "#FF0000";
    public int hintTextSize = 14;
    public String scanColor = "#FF0000";
    public boolean supportZoom = false;
    public ScanLineStyle scanLineStyle = ScanLineStyle.Line;
    public int starPointScanLineColumn = 30;
    public int starPointScanLineHeight = 300;
    public boolean fullScreenScan = false;
    public String lightOnHintText = "打开闪光灯";
    public String lightOffHintText = "关闭闪光灯";
    public boolean scanPickEnable = true;
}
