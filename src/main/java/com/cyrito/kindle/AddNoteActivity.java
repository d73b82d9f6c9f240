package com.cyrito.kindle;

import com.pritebex.cocoasupport.BaseActivity;

public class AddNoteActivity extends BaseActivity {
}
