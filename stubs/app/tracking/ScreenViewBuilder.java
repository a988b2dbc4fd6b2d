/* STAND-IN for Google Analytics v4's HitBuilders.ScreenViewBuilder (see AnalyticsTrackerFactory): a screen-view hit. */
package tracking;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScreenViewBuilder {
    public Map<String, String> build() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("&t", "screenview");
        return params;
    }
}
