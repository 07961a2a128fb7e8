/*
 * Dialog click handler whose onClick ignores both the dialog and the pressed button.
 */
package app.dialog;

import android.content.DialogInterface;

public final class EmptyDialogClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
