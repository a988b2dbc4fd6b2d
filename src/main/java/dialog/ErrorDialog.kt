/*
 * Shows a connection-error alert with a caller-chosen title and a single close button. newInstance
 * stores the title in the fragment's arguments bundle, which keeps it if the fragment is
 * recreated. onCreateDialog reads the title back from the bundle when it builds the dialog.
 */
package dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.Window
import androidx.fragment.app.DialogFragment
import jp.apprelation.ozeki.R

class ErrorDialog : DialogFragment()
{
    companion object {
        val dialogTag = ErrorDialog::class.java.simpleName
        private val titleKey = "ARGS_TITLE"

        fun newInstance(title: String): ErrorDialog
        {
            val fragment = ErrorDialog()
            val args = Bundle()
            args.putString(titleKey, title)
            fragment.setArguments(args)
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        val builder = AlertDialog.Builder(requireContext())
                .setMessage(R.string.connection_error)

        // A missing bundle or key gives an empty title instead of null.
        val title = getArguments()?.getString(titleKey) ?: ""

        builder.apply {
            setTitle(title)
            setNegativeButton(R.string.app_action_close) { _, _ ->
                dismiss()
            }
        }
        return builder.create().apply {
            window?.requestFeature(Window.FEATURE_NO_TITLE)
        }
    }
}
