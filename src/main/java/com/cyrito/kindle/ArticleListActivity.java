package com.cyrito.kindle;

import com.pritebex.cocoasupport.BaseActivity;

public class ArticleListActivity extends BaseActivity {
}
