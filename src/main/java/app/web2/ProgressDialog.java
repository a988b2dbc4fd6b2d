/*
 * Dialog that shows a fixed custom progress layout in its own theme, set up in the constructor.
 */
package app.web2;

import android.app.Dialog;
import android.content.Context;

import jp.apprelation.ozeki.R;

/**
 * 進捗ダイアログ
 */
public class ProgressDialog extends Dialog {

    public ProgressDialog(Context context) {
        super(context, R.style.Theme_CustomProgressDialog);
        setContentView(R.layout.custom_progress_dialog);
    }
}
