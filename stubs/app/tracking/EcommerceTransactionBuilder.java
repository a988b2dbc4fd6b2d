/* STAND-IN for Google Analytics v4's HitBuilders.EventBuilder (see AnalyticsTrackerFactory): an event hit. */
package tracking;

import java.util.LinkedHashMap;
import java.util.Map;

public class EcommerceTransactionBuilder {
    private final Map<String, String> params = new LinkedHashMap<>();

    public EcommerceTransactionBuilder() {
        params.put("&t", "event");
    }

    public EcommerceTransactionBuilder setCategory(String category) {
        params.put("&ec", category);
        return this;
    }

    public EcommerceTransactionBuilder setAction(String action) {
        params.put("&ea", action);
        return this;
    }

    public EcommerceTransactionBuilder setLabel(String label) {
        params.put("&el", label);
        return this;
    }

    public EcommerceTransactionBuilder setValue(long value) {
        params.put("&ev", Long.toString(value));
        return this;
    }

    public Map<String, String> build() {
        return new LinkedHashMap<>(params);
    }
}
