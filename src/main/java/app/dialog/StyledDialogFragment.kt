/*
 * Shows a non-cancelable alert dialog whose title, message and style come from the argument bundle
 * passed to newInstance, and reports button presses to the hosting activity. onAttach rejects any
 * host that is not a DialogListener, so the companion's click handlers can cast activity to it
 * without a check. onCreateDialog reads the style and builds either a yes/no dialog or a popup
 * with a single close button.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.config.AppSettings
import beacon.PopupType as DialogStyle
import listener.DialogListener

class StyledDialogFragment : DialogFragment() {

  companion object Factory {

    /**
     * The bundle becomes the fragment's arguments, so it survives recreation; it must hold the
     * style key, and the title and message keys are read from it as well.
     */
    fun newInstance(settings: Bundle): StyledDialogFragment {
      val fragment = StyledDialogFragment()
      fragment.arguments = settings

      return fragment
    }

    private fun onPositiveClicked(dialogFragment: StyledDialogFragment, dialog: DialogInterface, which: Int) {
      val listener = dialogFragment.activity as DialogListener
      listener.onDialogPositiveButtonClicked(dialogFragment)
    }

    private fun onNegativeClicked(dialogFragment: StyledDialogFragment, dialog: DialogInterface, which: Int) {
      val listener = dialogFragment.activity as DialogListener
      listener.onDialogNegativeButtonClicked(dialogFragment)
    }

    /**
     * Closing the popup reports the same negative callback as the normal dialog's no button, so
     * the listener cannot tell the two apart by method.
     */
    private fun onPopupCloseClicked(dialogFragment: StyledDialogFragment, dialog: DialogInterface, which: Int) {
      val listener = dialogFragment.activity as DialogListener
      listener.onDialogNegativeButtonClicked(dialogFragment)
    }
  }

  private fun createNormalDialog(): Dialog {
    val settings = arguments

    val builder = AlertDialog.Builder(activity)
    builder.setTitle(settings?.getString(AppSettings.dialogTitleKey))
    builder.setMessage(settings?.getString(AppSettings.dialogMessageKey))

    builder.setPositiveButton(
      "はい"
    ) { dialog: DialogInterface, which: Int -> onPositiveClicked(this, dialog, which) }
    builder.setNegativeButton(
      "いいえ"
    ) { dialog: DialogInterface, which: Int -> onNegativeClicked(this, dialog, which) }
    return builder.create()
  }

  private fun createPopupDialog(): Dialog {
    val settings = arguments

    val builder = AlertDialog.Builder(activity)
    builder.setTitle(settings?.getString(AppSettings.dialogTitleKey))
    builder.setMessage(settings?.getString(AppSettings.dialogMessageKey))

    builder.setView(view)
    builder.setNegativeButton(
      "閉じる"
    ) { dialog: DialogInterface, which: Int -> onPopupCloseClicked(this, dialog, which) }

    return builder.create()
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val settings = arguments
    // A bundle without a style entry makes this cast throw, so every caller must set
    // dialogStyleKey. With isCancelable false, back presses and outside taps never dismiss the
    // dialog; only its buttons do.
    val style = settings?.getSerializable(AppSettings.dialogStyleKey) as DialogStyle
    isCancelable = false

    return when (style) {
      DialogStyle.NORMAL -> createNormalDialog()
      DialogStyle.POPUP -> createPopupDialog()
    }
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)

    if (context !is DialogListener) {
      throw UnsupportedOperationException("BbDialogInterfaceを実装してください")
    }
  }
}
