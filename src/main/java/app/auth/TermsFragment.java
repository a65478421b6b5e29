/*
 * Shows the terms text as rendered HTML and, on close, switches the parent auth tabs back to the
 * register tab. The activity is bound in onViewCreated before setupViews, which returns early
 * without one.
 */
package app.auth;

import app.ui.AppUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.core.AppLog;

import net.zalrifen.games.app.R;

public class TermsFragment extends Fragment {

    private AppCompatActivity activity;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindActivity();
        setupViews(view);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.terms_condition, container, false);
    }

    private void bindActivity() {
        try {
            activity = (AppCompatActivity) getActivity();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void setupViews(View view) {
        try {
            if (activity == null) return;
            TextView termsTextView = view.findViewById(R.id.privacy_policy_text_id);
            // A line break is appended to the terms string before it is converted from HTML.
            String strToSpan = getResources().getString(R.string.terms_conditions_text) + "<br>";
            termsTextView.setText(AppUtils.htmlToSpannedNoContext(strToSpan));
            view.findViewById(R.id.close_button).setOnClickListener(v -> onCloseClicked(v));
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void onCloseClicked(View v) {
        // When this fragment is not nested in an AuthTabsFragment, closing does nothing.
        AuthTabsFragment rootFragment = AuthUtils.getParentNoLoginFragment(TermsFragment.this);
        if (rootFragment != null) {
            rootFragment.bottomNav.setSelectedItemId(R.id.nav_register);
        }
    }

}
