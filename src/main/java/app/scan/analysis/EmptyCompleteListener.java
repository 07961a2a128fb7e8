/*
 * Task completion handler that ignores the finished task and does nothing.
 */
package app.scan.analysis;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class EmptyCompleteListener implements OnCompleteListener {

    @Override
    public void onComplete(Task task) {
    }
}
