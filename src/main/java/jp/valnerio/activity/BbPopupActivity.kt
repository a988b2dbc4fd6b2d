/*
 * Shows a popup-style dialog built from the launching intent's extras, and finishes the activity
 * when the dialog's negative button is pressed. onCreate hands the intent to showDialog.
 * showDialog forces the popup style into the extras bundle before creating the dialog fragment.
 */
package jp.valnerio.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.dialog.StyledDialogFragment
import beacon.PopupType as DialogStyle
import listener.DialogListener

class BbPopupActivity : AppCompatActivity(), DialogListener {

    companion object {

        /**
         * showDialog writes only DIALOG_STYLE itself; any other extras reach the dialog as the
         * launcher put them.
         */
        enum class IntentKey(val key: String) {
            DIALOG_TITLE("key.bb.dialog.title"), DIALOG_MESSAGE("key.bb.dialog.message"), DIALOG_STYLE("key.bb.dialog.style")
        }

    }

    private fun showDialog(intent: Intent) {
        // An intent with no extras finishes the activity without showing any dialog.
        val bundle: Bundle = intent.extras ?: run {
            finish()
            return
        }

        // This overwrites any style the launcher sent, so the dialog always uses the popup style.
        bundle.putSerializable(IntentKey.DIALOG_STYLE.key, DialogStyle.POPUP)
        val dialog = StyledDialogFragment.newInstance(bundle)
        dialog.show(supportFragmentManager, "POPUP")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showDialog(intent)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDialogPositiveButtonClicked(dialog: StyledDialogFragment) {
        // 未使用
    }

    override fun onDialogNegativeButtonClicked(dialog: StyledDialogFragment) {
        dialog.dismiss()
        this.finish()
    }

}
