package app.scan.ui;

/** 扫码结果回调 */
public interface ScanListener {

}
