/*
 * View click handler that does nothing with the clicked view.
 */
package app.scan.ui;

import android.view.View;

public final class EmptyClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
    }
}
