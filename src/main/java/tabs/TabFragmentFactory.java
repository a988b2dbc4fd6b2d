package tabs;

import app.member.MemberFragment;
import app.web2.TabInfo;

/**
 * Builds the screen of a tab from its settings entry.
 */
public class TabFragmentFactory {

    /** The fragment tag of a tab, from its title (titles are required and tell the tabs apart). */
    public static String getTag(TabInfo info) {
        // Two tabs with the same title would get the same tag, and a lookup by tag would find only
        // one.
        return "TAB_" + info.title;
    }

    /**
     * A tab with a storyboard id names a native screen: the member screen. A tab with a url is a
     * web page; the fixed last tab, whose url is empty, holds the settings.
     */
    public static TabFragment create(TabInfo info) {
        TabFragment fragment;
        // A storyboard id wins over a url when both are set.
        if (info.storyboardId != null && !info.storyboardId.isEmpty()) {
            fragment = MemberFragment.newInstance(info);
        } else if (info.url != null && !info.url.isEmpty()) {
            fragment = new WebTabFragment();
        } else {
            // A url that is null or empty, with no storyboard id, gives the settings tab.
            fragment = new SettingsTabFragment();
        }
        fragment.setTabInfo(info);
        return fragment;
    }
}
