package app.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import app.core.AppLog;
import app.menu.adapter.MenuItem2;

import net.zalrifen.games.app.R;
import net.zalrifen.games.app.app_nologin.tab_demo.DemoPageListView;

/**
 * The guest's demo tab: the demo devices (the ids the demo tables are filled for) in the demo
 * list, each opening its demo pages.
 */
public class DemoFragment extends Fragment {

    private List<MenuItem2> loadDemoDevices() {
        List<MenuItem2> items = new ArrayList<>();
        items.add(demoDevice(R.string.start_demo_android, "android1234567890123456789012345", "android"));
        items.add(demoDevice(R.string.start_demo_windows, "windows1234567890123456789012345", "windows"));
        return items;
    }

    /** A demo device with its platform (note), which its pages and its OS line read. */
    private MenuItem2 demoDevice(int name, String token, String platform) {
        MenuItem2 item = new MenuItem2(null, getString(name), token);
        item.note = platform;
        return item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle s) {
        return inflater.inflate(R.layout.fragment_demo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle s) {
        super.onViewCreated(view, s);
        try {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity == null) return;
            DemoPageListView list = view.findViewById(R.id.demo_list_id);
            list.setLayoutManager(new LinearLayoutManager(activity));
            list.setAdapter(new DeviceListAdapter(activity, view, loadDemoDevices()));
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
