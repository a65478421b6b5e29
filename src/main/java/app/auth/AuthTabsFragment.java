/*
 * Hosts the signed-out pages (login, register, forgot password, terms) in one container and
 * switches among them from a bottom navigation bar. onViewCreated wires the bar first, then builds
 * a FragmentSwitcher whose add order fixes the page indices 0 to 3. Selecting a bar item maps its
 * id to one of those indices and shows that page with a slide animation. Child pages change page
 * by calling setSelectedItemId on the public bottomNav, which routes through the same listener.
 */
package app.auth;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.core.AppLog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import net.zalrifen.games.app.R;

public class AuthTabsFragment extends Fragment {


    private View rootView;
    /**
     * LoginFragment and ForgotPassFragment read this field and call setSelectedItemId on it to
     * move between pages.
     */
    public BottomNavigationView bottomNav;
    public FragmentSwitcher switcher;

    @SuppressLint("NonConstantResourceId")
    private void setupBottomNav() {
        try {
            bottomNav = rootView.findViewById(R.id.bottom_nav_id);
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity == null) return;
            // The checked state is listed first, so checked items take bottom_menu_select and all
            // others take bottom_menu_unselect. ColorStateList uses the first state that matches.
            int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{-android.R.attr.state_checked}};
            ColorStateList stateList = new ColorStateList(states, new int[]{ContextCompat.getColor(activity, R.color.bottom_menu_select),
                    ContextCompat.getColor(activity, R.color.bottom_menu_unselect)});
            bottomNav.setItemIconTintList(stateList);
            bottomNav.setItemTextColor(stateList);
            bottomNav.setOnItemSelectedListener(this::onNavItemSelected);
            // setSelectedItemId runs the listener set above, so the login item goes through
            // onNavItemSelected like a user tap.
            bottomNav.setSelectedItemId(R.id.nav_login);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private boolean onNavItemSelected(MenuItem item) {
        int selectedItemId = bottomNav.getSelectedItemId();
        int itemId = item.getItemId();
        // Reselecting the current item returns false, which keeps the selection and commits no
        // fragment transaction.
        if (itemId == selectedItemId) return false;
        // These indices follow the add order in setupSwitcher; for example, nav_register shows
        // index 1, the RegisterFragment. Reordering either place breaks the mapping.
        switch (itemId) {
            case R.id.nav_forgot_pass:
                switcher.show(2, true);
                return true;
            case R.id.nav_login:
                switcher.show(0, true);
                return true;
            case R.id.nav_register:
                switcher.show(1, true);
                return true;
            case R.id.nav_terms:
                switcher.show(3, true);
                return true;
            default:
                return false;
        }
    }

    private void setupSwitcher() {
        try {
            switcher = new FragmentSwitcher(getChildFragmentManager(), R.id.fragmentContainer);
            switcher.add(new LoginFragment(), "tag_login");
            switcher.add(new RegisterFragment(), "tag_register");
            switcher.add(new ForgotPassFragment(), "tag_forgot_pass");
            switcher.add(new TermsFragment(), "tag_terms");
            // Index 0 is LoginFragment, shown without animation as the first page.
            switcher.show(0, false);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle s) {
        super.onViewCreated(view, s);
        this.rootView = view;
        setupBottomNav();
        setupSwitcher();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle s) {
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

}
