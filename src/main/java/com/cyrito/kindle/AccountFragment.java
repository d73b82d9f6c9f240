package com.cyrito.kindle;

import com.pritebex.cocoasupport.BaseFragment;

public class AccountFragment extends BaseFragment {
}
