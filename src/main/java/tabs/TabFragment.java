package tabs;

import androidx.fragment.app.Fragment;

import app.web2.TabInfo;

/**
 * A screen shown in one of the main screen's tabs. The main screen tells it when it is shown,
 * hidden or reselected; the defaults do nothing.
 */
public class TabFragment extends Fragment {
    /** The settings entry of this tab, the same instance the main screen holds. */
    protected TabInfo tabInfo;

    /**
     * Subclasses read tabInfo in onCreateView, so it must be set before the fragment is added; the
     * factory sets it right after construction.
     */
    public void setTabInfo(TabInfo tabInfo) {
        this.tabInfo = tabInfo;
    }

    /**
     * The hooks the main screen calls; a subclass overrides only those it needs.
     */
    public void onTabShown() {
    }

    public void onTabHidden() {
    }

    public void onTabReselected() {
    }
}
