/*
 * Asks the user to confirm location information and reports the tap to the hosting context.
 * onAttach casts that context to LocationInfoDialogListener and fails at once if it does not
 * implement it, so the listener is set before the confirm button can fire. The dialog cannot be
 * cancelled by back or by an outside touch.
 */
package dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import jp.apprelation.ozeki.R

class LocationInfoDialog : DialogFragment()
{
    private lateinit var listener: LocationInfoDialogListener

    interface LocationInfoDialogListener
    {
        fun onConfirm(dialog: DialogFragment)
    }

    /**
     * Dismissing on pause means the dialog does not come back after the screen is left and
     * resumed.
     */
    override fun onPause()
    {
        super.onPause()
        dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        return AlertDialog.Builder(requireContext())
                .setMessage(R.string.template_location_info_confirm_dialog_message)
                .setPositiveButton(R.string.template_location_info_confirm_dialog_confirm) { _, _ ->
                    dismiss()
                    // The listener is notified only after dismiss() has run, and receives this
                    // fragment.
                    listener.onConfirm(this)
                }
                .setTitle(R.string.template_location_info_confirm_dialog_title)
                .setCancelable(false)
                .create().apply {
                    setCanceledOnTouchOutside(false)
                }
    }

    override fun onAttach(context: Context)
    {
        super.onAttach(context)
        try
        {
            listener = context as LocationInfoDialogListener
        }
        catch (e: ClassCastException)
        {
            throw ClassCastException(context.toString() + " must implement NoticeDialogListener")
        }
    }
}
