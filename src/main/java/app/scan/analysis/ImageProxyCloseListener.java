/*
 * Completion handler tied to one camera frame; it closes that frame once the attached task
 * finishes, whether the scan succeeded or failed.
 */
package app.scan.analysis;

import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/** 必须关闭图片，不然无法接收下一个图片 */
public final class ImageProxyCloseListener implements OnCompleteListener {
    public final ImageProxy proxy;

    public ImageProxyCloseListener(ImageProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public void onComplete(Task task) {
        proxy.close();
    }
}
