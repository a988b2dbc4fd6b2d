package app.web2;

/**
 * Told when one of the app's dialogs is dismissed; the code names the dialog ("updateAPI" for the
 * forced update). Implementers that show no such dialog keep the empty default.
 */
public interface DialogDismissListener {
    /**
     * Empty default: an implementer that ignores dismissals needs no body.
     */
    default void onDialogDismissed(String code) {
    }
}
