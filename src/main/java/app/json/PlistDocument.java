package app.json;

/**
 * A parsed property list: its root value (for a settings file, a PlistDict).
 */
public class PlistDocument {
    /**
     * Set by the first top-level value; a later top-level value replaces it.
     */
    private Object root;

    public Object getRoot() {
        return root;
    }

    public void setRoot(Object root) {
        this.root = root;
    }
}
