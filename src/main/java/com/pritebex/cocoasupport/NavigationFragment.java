package com.pritebex.cocoasupport;

public class NavigationFragment extends BaseFragment {

    public static NavigationFragment newInstance(BaseFragment rootFragment) {
        return new NavigationFragment();
    }

    public void pushToFragment(BaseFragment fragment) {
    }

    public void popFragment() {
    }
}
