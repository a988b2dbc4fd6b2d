package tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.settings.SettingTopFragment;
import jp.apprelation.ozeki.R;

/**
 * The settings tab: a title and setting_container, which holds SettingTopFragment and the pages it
 * opens. These live in the activity's fragment manager, so its back stack ("SETTING_BACKSTACK")
 * is the one the main screen pops; the title follows BC_CHANGE_SETTING_TITLE.
 */
public class SettingsTabFragment extends TabFragment {
    private TextView title;

    /**
     * Registered in onCreateView and removed in onDestroyView, so it fires only while this view
     * exists.
     */
    private final BroadcastReceiver titleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the title extra passes null, which the TextView shows as empty
            // text.
            title.setText(intent.getStringExtra("title"));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_tab_fragment, container, false);
        title = view.findViewById(R.id.setting_title);
        title.setText(tabInfo.title);
        // The application context is used again to unregister, so both calls reach the same
        // manager.
        LocalBroadcastManager.getInstance(requireContext().getApplicationContext())
                .registerReceiver(titleReceiver, new IntentFilter("BC_CHANGE_SETTING_TITLE"));
        // After a restore the fragment manager brings SettingTopFragment back itself, and adding
        // it again would stack a second one.
        if (savedInstanceState == null) {
            getParentFragmentManager().beginTransaction()
                    .add(R.id.setting_container, new SettingTopFragment())
                    .commit();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Paired with the registration in onCreateView, so each new view registers exactly once.
        LocalBroadcastManager.getInstance(requireContext().getApplicationContext()).unregisterReceiver(titleReceiver);
        super.onDestroyView();
    }

    /** The main screen hides every fragment when it switches tabs: show this tab's pages again. */
    @Override
    public void onTabShown() {
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        for (Fragment f : getParentFragmentManager().getFragments()) {
            // The top page and any page opened over it all sit in setting_container, and the main
            // screen hid every one of them.
            if (f.getId() == R.id.setting_container) {
                transaction.show(f);
            }
        }
        // With nothing in the container the transaction is empty and commits without effect.
        transaction.commit();
    }
}
