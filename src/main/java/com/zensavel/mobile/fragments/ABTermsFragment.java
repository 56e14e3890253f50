package com.zensavel.mobile.fragments;

import com.app.abhibus.R;

/**
 * Static terms screen opened from the side menu and the passenger details screen.
 */
public class ABTermsFragment extends ABAboutFragment {

    @Override
    protected int titleId() {
        return R.string.screen_terms_title;
    }

    @Override
    protected int textId() {
        return R.string.screen_terms_text;
    }
}
