package com.cyrito.kindle;

import com.pritebex.cocoasupport.BaseFragment;

public class CodeFragment extends BaseFragment {
}
