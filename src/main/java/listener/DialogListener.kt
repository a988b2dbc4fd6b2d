package listener

import app.dialog.StyledDialogFragment

/**
 * What an activity that shows a [StyledDialogFragment] implements: the dialog's buttons are reported here.
 */
interface DialogListener {
    /**
     * The dialog is passed in, so one activity can tell several dialogs apart.
     */
    fun onDialogPositiveButtonClicked(dialog: StyledDialogFragment)
    fun onDialogNegativeButtonClicked(dialog: StyledDialogFragment)
}
