package com.pritebex.cocoasupport;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrito.kindle.R;

/**
 * Shows a navigation bar over a stack of fragments kept in its child fragment manager. The root
 * is not on the back stack, so an empty back stack means the root is showing.
 */
public class NavigationFragment extends BaseFragment {

    private BaseFragment mRootFragment;

    public static NavigationFragment newInstance(BaseFragment rootFragment) {
        NavigationFragment fragment = new NavigationFragment();
        fragment.mRootFragment = rootFragment;
        rootFragment.setNavigationFragment(fragment);
        // A fragment pushed straight in reaches this bar through
        // getParentFragment().getNavigationFragment().
        fragment.setNavigationFragment(fragment);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance has no root: its child fragment manager restores the stack instead.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, mRootFragment)
                    .commit();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restored fragments are linked to this bar again, as newInstance and pushToFragment did.
        if (savedInstanceState != null) {
            setNavigationFragment(this);
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).setNavigationFragment(this);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navigation, container, false);
    }

    public void pushToFragment(BaseFragment fragment) {
        fragment.setNavigationFragment(this);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .addToBackStack(null)
                .commit();
    }

    public void popFragment() {
        getChildFragmentManager().popBackStack();
    }
}
