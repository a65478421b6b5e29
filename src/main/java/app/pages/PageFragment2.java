/*
 * Shows a full-screen page over the activity content and keeps the current subpage in step with
 * it. openPage, called on any instance, builds a new instance that carries the request, adds it
 * under the request tag and makes that tag the subpage. onCreateView then picks the layout and
 * controller from the tag stored in the arguments. Both dismiss methods go through removeFragment,
 * which sets the subpage back to the pageName stored in the arguments.
 */
package app.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.AppLog;
import app.model.LocationPayload;
import app.navigation.FragmentRequest;
import app.ui.ViewUtils;
import app.vote.VotePage;

import net.zalrifen.games.app.R;

import signal.SignalController;
import ui.demo.AudioDemoController;
import ui.demo.SignalDemoController;

/**
 * A page shown over the pager (vote/share, location map, signal, demo pages). Its tag names the
 * page; while it is shown, the tag is the current subpage, and dismissing it restores the page it
 * was opened from.
 */
public class PageFragment2 extends Fragment {

    /**
     * Only tag and pageName are written to the arguments; the payload stays in this field. A
     * fragment recreated from its arguments therefore has a null request, and the location page
     * then gets a null payload.
     */
    private FragmentRequest request;

    public void openPage(AppCompatActivity activity, FragmentRequest fragmentRequest) {
        try {
            PageFragment2 fragment = new PageFragment2();
            fragment.request = fragmentRequest;
            // Retaining the instance keeps the request field across a configuration change, where
            // a recreated fragment would have only its arguments.
            fragment.setRetainInstance(true);
            Bundle args = new Bundle();
            args.putString("tag", fragmentRequest.tag);
            args.putString("pageName", fragmentRequest.pageName);
            fragment.setArguments(args);
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            // The fragment is added, not replaced, so the pager and any earlier page stay
            // underneath, and several fragments can end up under one tag.
            transaction.add(android.R.id.content, fragment, fragmentRequest.tag);
            // addToBackStack is false unless the caller sets it, so by default the back key does
            // not pop this page.
            if (fragmentRequest.addToBackStack)
                transaction.addToBackStack(fragmentRequest.tag);
            // The commit is allowed after the activity has saved its state, so opening never
            // throws for that reason; the cost is that such a change can be lost on restore.
            transaction.commitAllowingStateLoss();
            // The subpage changes at once, before the queued transaction has attached the
            // fragment.
            ViewUtils.setSubpage(activity, fragmentRequest.tag);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Returns null when no fragment has the tag or when it is not a PageFragment2; with several
     * under one tag, the manager picks one.
     */
    public static PageFragment2 findByTag(AppCompatActivity activity, String tag) {
        try {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment instanceof PageFragment2)
                return (PageFragment2) fragment;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Removes at most one fragment for the tag and does nothing when none is found.
     */
    public void dismissPage(AppCompatActivity activity, String tag) {
        try {
            PageFragment2 fragment = findByTag(activity, tag);
            if (fragment == null)
                return;
            removeFragment(activity, fragment);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /** Removes every PageFragment2 shown under the tag. */
    public void dismissMatchingContainerInstances(AppCompatActivity activity, String tag) {
        try {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            for (Fragment fragment : fragmentManager.getFragments()) {
                // Each match is removed in its own transaction that also resets the subpage, so
                // the last match decides the restored page. A null tag throws here and is logged.
                if (fragment instanceof PageFragment2 && tag.equals(fragment.getTag()))
                    removeFragment(activity, (PageFragment2) fragment);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private static void removeFragment(AppCompatActivity activity, PageFragment2 fragment) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        Bundle args = fragment.getArguments();
        // Without arguments or a pageName, the subpage is set to null.
        String pageName = args == null ? null : args.getString("pageName");
        ViewUtils.setSubpage(activity, pageName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        try {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            Bundle args = getArguments();
            // The tag is read from the arguments, not the request, so a recreated fragment still
            // picks its layout.
            String tag = args == null ? null : args.getString("tag");
            if (tag == null || activity == null)
                return null;
            // An unknown tag inflates nothing, and onCreateView returns null, leaving an empty
            // fragment in the container.
            switch (tag) {
                case "fragment_vote":
                case "fragment_fb_share":
                    rootView = inflater.inflate(R.layout.fragment_vote, container, false);
                    new VotePage(activity, rootView, tag, false, null);
                    break;
                case "fragment_location":
                    rootView = inflater.inflate(R.layout.fragment_location, container, false);
                    LocationPayload location = request == null ? null : (LocationPayload) request.data;
                    new LocationMapController(activity, rootView, true, true, location,
                            location == null ? null : location.app);
                    break;
                case "fragment_signal":
                    rootView = inflater.inflate(R.layout.fragment_signal, container, false);
                    new SignalController(activity, rootView);
                    break;
                case "fragment_demo_signal":
                    rootView = inflater.inflate(R.layout.fragment_signal, container, false);
                    new SignalDemoController(activity, rootView);
                    break;
                case "fragment_demo_audiorec":
                    rootView = inflater.inflate(R.layout.fragment_demo_audiorec, container, false);
                    new AudioDemoController(activity, rootView);
                    break;
            }
            // The page covers the pager and takes the touches meant for it.
            if (rootView != null)
                rootView.setClickable(true);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return rootView;
    }
}
