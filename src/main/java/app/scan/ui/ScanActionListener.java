package app.scan.ui;

/** 扫码用户操作回调 */
public interface ScanActionListener {
}
