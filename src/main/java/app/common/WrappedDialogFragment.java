/*
 * Hosts a caller-supplied Dialog inside a DialogFragment and forwards cancellation to an optional
 * listener. newInstance stores the dialog and the listener. onCreateDialog returns the stored
 * dialog. When no dialog is stored, as with an instance made through the no-argument constructor,
 * it turns off dialog mode and returns a lazily built empty AlertDialog.
 */
package app.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

public class WrappedDialogFragment extends DialogFragment {
  private Dialog dialog = null;
  private Dialog defaultDialog = null;

  public WrappedDialogFragment() {
  }

  public static WrappedDialogFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener cancelListener) {
    WrappedDialogFragment dialogFragment = new WrappedDialogFragment();
    // Throws with this message when dialog is null, before anything is stored.
    Dialog checkedDialog = com.google.android.gms.common.internal.Preconditions.checkNotNull(dialog, "Cannot display null dialog");
    // Cancellation is forwarded through the fragment instead of the dialog's own listeners.
    checkedDialog.setOnCancelListener(null);
    checkedDialog.setOnDismissListener(null);
    dialogFragment.dialog = checkedDialog;
    if (cancelListener != null) {
      dialogFragment.cancelListener = cancelListener;
    }
    return dialogFragment;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // Without a listener, cancellation is ignored.
    DialogInterface.OnCancelListener cancelListener = this.cancelListener;
    if (cancelListener != null) {
      cancelListener.onCancel(dialog);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog;
    if (this.dialog == null) {
      // With dialog mode off, the placeholder dialog is not shown. It is cached in defaultDialog,
      // so later calls reuse the same instance. checkNotNull throws if the fragment has no
      // activity.
      setShowsDialog(false);
      if (this.defaultDialog == null) {
        this.defaultDialog = new AlertDialog.Builder(com.google.android.gms.common.internal.Preconditions.checkNotNull(getActivity())).create();
      }
      dialog = this.defaultDialog;
    } else {
      dialog = this.dialog;
    }
    return dialog;
  }

  @Override
  public void show(FragmentManager manager, String tag) {
    super.show(manager, tag);
  }

  private DialogInterface.OnCancelListener cancelListener;
}
