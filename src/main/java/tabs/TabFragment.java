package tabs;

import androidx.fragment.app.Fragment;

/**
 * A screen shown in one of the main screen's tabs.
 */
public class TabFragment extends Fragment {
}
