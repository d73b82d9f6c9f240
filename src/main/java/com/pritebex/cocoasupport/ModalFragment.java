package com.pritebex.cocoasupport;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrito.kindle.R;

/**
 * Dialog that hosts one root fragment in its child fragment manager.
 */
public final class ModalFragment extends DialogFragment {

    private Fragment mRootFragment;

    public void setRootFragment(Fragment fragment){
        this.mRootFragment = fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_modal, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme 0 keeps the default dialog theme and removes only the title.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        // setRootFragment must be called before the dialog is created. The root goes on the child
        // back stack; a recreated dialog gets it back from there in onActivityCreated.
        if (savedInstanceState != null)
            return;
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.modalRoot, mRootFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mRootFragment == null)
            mRootFragment = getChildFragmentManager().findFragmentById(R.id.modalRoot);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Fractions of the screen size. Example: 1920x1080 gives 1344 high and 918 wide.
        int height = (int) (metrics.heightPixels *0.7);
        int width = (int) (metrics.widthPixels * 0.85);

        // Done here because the dialog and its window exist by this point.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.ModalFragmentAnimation;
        getDialog().getWindow().setLayout(width, height);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;

                // Back pops the root fragment's own child stack first, once per press (on key up;
                // the listener sees both events). When that stack is empty, returning false lets
                // the dialog handle back itself.
                if (keyCode == KeyEvent.KEYCODE_BACK && mRootFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    mRootFragment.getChildFragmentManager().popBackStack();
                    handled = true;
                }

                return handled;
            }
        });
    }
}
