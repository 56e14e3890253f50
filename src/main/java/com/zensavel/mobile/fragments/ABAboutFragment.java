package com.zensavel.mobile.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;

/**
 * Static about screen opened from the side menu; the FAQ and terms screens show their own title
 * and text in the same way.
 */
public class ABAboutFragment extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_abinfo);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(AppHelper.getInstance().createRegularSpannable(getString(titleId())));
        ((TextView) findViewById(R.id.infoTextView)).setText(textId());
    }

    protected int titleId() {
        return R.string.screen_about_title;
    }

    protected int textId() {
        return R.string.screen_about_text;
    }
}
