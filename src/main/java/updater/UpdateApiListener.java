package updater;

import java.util.HashMap;

/**
 * Receives the update API's answer (its JSON fields by name) on the main thread; code names the
 * request ("updateAPI").
 */
public interface UpdateApiListener {
    /**
     * Called only for a reply that parsed; a failed check never calls it.
     */
    void onUpdateResult(HashMap<Object, Object> map, String code);
}
