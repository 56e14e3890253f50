package com.zensavel.mobile.fragments;

import com.app.abhibus.R;

/**
 * Static FAQ screen opened from the side menu.
 */
public class ABFaqFragment extends ABAboutFragment {

    @Override
    protected int titleId() {
        return R.string.screen_faq_title;
    }

    @Override
    protected int textId() {
        return R.string.screen_faq_text;
    }
}
