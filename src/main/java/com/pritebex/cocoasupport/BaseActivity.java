package com.pritebex.cocoasupport;

import android.support.v4.app.FragmentActivity;

public abstract class BaseActivity extends FragmentActivity {

    /**
     * present a modal fragment, if there is already a modal fragment. It will dismiss the previous and then
     * present the new on.
     *
     * @param fragment to be a root fragment of the modal fragment.
     */
    public void presentModalFragment(BaseFragment fragment) {
        // This tag must match the one passed to show() below and used in dismissModalFragment, or
        // an existing modal is never found.
        ModalFragment modalFragment = (ModalFragment) getSupportFragmentManager().findFragmentByTag("modalFragment");

        // if the modal fragment is presenting, dismiss it.
        if (modalFragment != null) {
            dismissModalFragment();
        }

        // A new instance each time; a dismissed modal is never reused.
        modalFragment = new ModalFragment();
        modalFragment.setRootFragment(fragment);

        modalFragment.show(getSupportFragmentManager(), "modalFragment");
    }

    /**
     * dismiss the modal fragment.
     */
    public void dismissModalFragment() {
        ModalFragment modalFragment = (ModalFragment) getSupportFragmentManager().findFragmentByTag("modalFragment");

        if (modalFragment != null) {
            modalFragment.dismiss();
        }
    }
}
