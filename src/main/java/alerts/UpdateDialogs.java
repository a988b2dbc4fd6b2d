package alerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import app.web2.DialogDismissListener;
import updater.AppLaunchHelper;

/**
 * The update dialogs. The forced one cannot be cancelled, and once dismissed (its button dismisses
 * it too) the activity, when a DialogDismissListener, is told with "updateAPI".
 */
public class UpdateDialogs {

    /** Runs the update check again, so an update still required is asked for once more. */
    public void checkUpdate(Activity activity) {
        AppLaunchHelper.checkAgain(activity);
    }

    /**
     * Back presses and outside taps don't close this dialog. Only its button does, after
     * okListener has run.
     */
    public void showForceUpdate(Activity activity, String title, String message, String ok,
                                DialogInterface.OnClickListener okListener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok, okListener)
                .setCancelable(false)
                .create();
        // An activity that isn't a DialogDismissListener gets no callback; the dialog still shows.
        if (activity instanceof DialogDismissListener) {
            dialog.setOnDismissListener(d -> ((DialogDismissListener) activity).onDialogDismissed("updateAPI"));
        }
        dialog.show();
    }

    /**
     * This dialog is cancellable and has no dismiss listener. cancelListener runs only for the
     * negative button, not for back or outside taps.
     */
    public void showOptionalUpdate(Activity activity, String title, String message, String ok, String cancel,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok, okListener)
                .setNegativeButton(cancel, cancelListener)
                .show();
    }
}
