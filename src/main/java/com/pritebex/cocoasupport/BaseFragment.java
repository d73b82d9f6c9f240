/*
 * Base fragment that fills a shared navigation bar, owned by a NavigationFragment, with its own
 * title and left and right button views each time it starts. Subclasses set the title, the buttons
 * and their dp sizes before onStart; configNavigationBarItems then clears the bar and adds this
 * fragment's items. A fragment marked to hide the bar collapses it instead, and reports its
 * appearance and button changes to a BaseFragmentCallbacks listener. That listener comes from the
 * host activity on attach or from setCallback, and is cleared on detach.
 */
package com.pritebex.cocoasupport;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrito.kindle.R;

public abstract class BaseFragment extends Fragment {

    private BaseFragmentCallbacks mCallbacks;

    private boolean hideNavigationBar = false;

    /**
     * Uses the activity's screen density, so it only works while attached. At density 2.0, 48dp
     * gives 96px.
     */
    private float pxFromDp(float dp){
        return dp * getActivity().getResources().getDisplayMetrics().density;
    }

    public void setHideNavigationBar(boolean hide){
        hideNavigationBar = hide;
    }

    public void setCallback(BaseFragmentCallbacks callback){
        mCallbacks = callback;
    }

    private LinearLayout.LayoutParams leftButtonSize;
    /**
     * The int cast truncates: 48.5dp at density 1.5 is 72.75px, which becomes 72. Set the size
     * before the button is shown, because configNavigationBarItems always applies these params to
     * the button.
     */
    public void setLeftNavigationButtonSize(float width, float height){
        leftButtonSize = new LinearLayout.LayoutParams((int)pxFromDp(width),(int)pxFromDp(height));
    }
    public LinearLayout.LayoutParams getLeftButtonSize(){
        return leftButtonSize;
    }

    private LinearLayout.LayoutParams rightButtonSize;
    public void setRightNavigationButtonSize(float width, float height){
        rightButtonSize = new LinearLayout.LayoutParams((int)pxFromDp(width),(int)pxFromDp(height));
    }
    public LinearLayout.LayoutParams getRightButtonSize(){
        return rightButtonSize;
    }

    private NavigationFragment navigationFragment;
    public NavigationFragment getNavigationFragment() {
        return navigationFragment;
    }
    public void setNavigationFragment(NavigationFragment navigationFragment) {
        this.navigationFragment = navigationFragment;
    }

    private String title;
    public String getTitle(){
        return title;
    }
    public void setTitle(String t){
        title = t;
    }

    private View leftNavigationButton;
    public View getLeftNavigationButton(){
        return leftNavigationButton;
    }
    public void setLeftNavigationButton(View button){
        leftNavigationButton = button;
        // Only bar-hiding fragments notify the listener. For a fragment that shows the bar, the
        // new button appears at its next onStart.
        if(mCallbacks != null && hideNavigationBar){
            mCallbacks.navigationButtonDidChanged(this);
        }
    }

    private View rightNavigationButton;
    public View getRightNavigationButton(){
        return rightNavigationButton;
    }
    public void setRightNavigationButton(View button){
        rightNavigationButton = button;
        if(mCallbacks != null && hideNavigationBar)
        {
            mCallbacks.navigationButtonDidChanged(this);
        }
    }

    @Override
    public void onStart(){
        super.onStart();

        // Without a navigation fragment the bar is left untouched.
        if(getNavigationFragment() != null){
            configNavigationBarItems();
        }

        // The appearance event is sent only for fragments that hide the bar.
        if(mCallbacks != null && hideNavigationBar){
            mCallbacks.fragmentDidAppear(this);
        }
    }

    private void configNavigationBarItems() {
        // The navigation fragment's view must already exist, or the lookups below fail.
        View root = getNavigationFragment().getView();

        // A fragment that hides the bar skips all button and title setup; any other shows the bar
        // again, as after popping back from one that hid it.
        if(hideNavigationBar){
            root.findViewById(R.id.navigationbar).setVisibility(View.GONE);
        } else {
            root.findViewById(R.id.navigationbar).setVisibility(View.VISIBLE);
            LinearLayout rightButtonRoot = (LinearLayout) root.findViewById(R.id.rightBarButtonItem);
            // The bar is shared by every fragment, so the previous fragment's buttons must be
            // cleared before this one's are added.
            rightButtonRoot.removeAllViews();
            LinearLayout leftButtonRoot = (LinearLayout) root.findViewById(R.id.leftBarButtonItem);
            leftButtonRoot.removeAllViews();
            TextView titleView = (TextView)root.findViewById(R.id.titleTextView);
            // Cleared first, so a fragment with a null title shows an empty title rather than the
            // previous one.
            titleView.setText(null);

            View rightButton = getRightNavigationButton();
            if(rightButton != null){
                rightButton.setLayoutParams(rightButtonSize);
                rightButtonRoot.addView(rightButton);
            }
            View leftButton = getLeftNavigationButton();
            if(leftButton != null){
                leftButton.setLayoutParams(leftButtonSize);
                leftButtonRoot.addView(leftButton);
            }
            if(this.getTitle() != null){
                titleView.setText(this.getTitle());
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // When the host implements the interface, this replaces any callback given earlier through
        // setCallback.
        if(getActivity() instanceof BaseFragmentCallbacks){
            mCallbacks = (BaseFragmentCallbacks) activity;
        }
    }

    @Override
    public void onDetach(){
        super.onDetach();

        // Dropped so button changes after detaching never reach the old activity.
        mCallbacks = null;
    }

    /**
     * Listener for bar-hiding fragments, told when their buttons change and when they start.
     */
    public interface BaseFragmentCallbacks{
        public void navigationButtonDidChanged(BaseFragment fragment);
        public void fragmentDidAppear(BaseFragment fragment);
    }
}
