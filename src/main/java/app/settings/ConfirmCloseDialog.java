/*
 * Shows a modal yes/no prompt whose title and message travel in the fragment's arguments, so they
 * survive recreation by the framework. Choosing yes finishes the hosting activity; choosing no
 * only closes the prompt. The built AlertDialog is cached, so a repeated onCreateDialog reuses it
 * and getDialog reports it.
 */
package app.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.view.ContextThemeWrapper;

import jp.apprelation.ozeki.R;

/**
 * 確認ダイアログ(「はい」で画面を終了)
 */
public class ConfirmCloseDialog extends DialogFragment {

    public static ConfirmCloseDialog newInstance(String title, String message) {
        ConfirmCloseDialog dialog = new ConfirmCloseDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * This instance's own: onCreateDialog builds it once, and onDestroy clears it.
     */
    private AlertDialog cachedDialog;

    /**
     * Returns the cached AlertDialog, which is null before onCreateDialog and after onDestroy.
     */
    @Override
    public Dialog getDialog() {
        return cachedDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (cachedDialog != null) return cachedDialog;

        cachedDialog = (new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogStyle)))
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    // Nothing else happens here, because AlertDialog closes itself after a button
                    // press.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        getActivity().finish();
                    }
                })
                .create();

        // Back presses and outside touches do not dismiss it, so the prompt ends only through a
        // button.
        setCancelable(false);

        return cachedDialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cachedDialog = null;
    }
}
