package dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.Window
import androidx.fragment.app.DialogFragment
import com.google.android.material.tabs.TabLayout
import jp.apprelation.ozeki.R

class NetworkErrorDialog : DialogFragment()
{
    companion object
    {
        val dialogTag = NetworkErrorDialog::class.java.simpleName

        fun newInstance(): NetworkErrorDialog
        {
            return NetworkErrorDialog()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        val builder = AlertDialog.Builder(requireContext())
                .setMessage(R.string.connection_error)
                .setTitle(R.string.app_dialog_title_error_http)
        // Cancelling is turned off on the fragment (which sets it on the dialog), and outside
        // touches are turned off on the dialog, so the close button is the only exit.
        isCancelable = false
        builder.setNegativeButton(R.string.app_action_close) { _, _ ->
            // Switch to the third tab before closing
            getActivity()?.findViewById<TabLayout>(R.id.tabLayout)?.getTabAt(2)?.select()
            dismiss()
        }
        return builder.create().apply {
            // The outside-touch setting is applied only when the dialog has a window.
            window?.let {
                it.requestFeature(Window.FEATURE_NO_TITLE)
                this.setCanceledOnTouchOutside(false)
            }
        }
    }
}
