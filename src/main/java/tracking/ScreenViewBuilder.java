package tracking;

import java.util.LinkedHashMap;
import java.util.Map;

/** A screen-view hit (see AnalyticsTrackerFactory, a stand-in); the tracker adds the screen name. */
public class ScreenViewBuilder {
    public Map<String, String> build() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("&t", "screenview");
        return params;
    }
}
