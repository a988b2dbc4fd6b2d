package tabs;

import app.member.MemberFragment;
import app.web2.TabInfo;

/**
 * Builds the screen of a tab from its settings entry.
 */
public class TabFragmentFactory {

    /**
     * A tab with a storyboard id names a native screen: the member screen.
     */
    public static TabFragment create(TabInfo info) {
        if (info.storyboardId != null && !info.storyboardId.isEmpty()) {
            return MemberFragment.newInstance(info);
        }
        return null;
    }
}
