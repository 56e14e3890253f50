/*
 * First-launch walkthrough built on a six-page ViewPager of ScreenFragments, with a parallax
 * transformer, dot indicators and Skip, Next and Done buttons. proceedIfReturningUser skips
 * straight to ABSplashActivity when AppHelper reports the app as installed; otherwise it sets that
 * flag so the walkthrough appears once. The last page (index 5) only serves as a landing:
 * selecting it ends the walkthrough. That is why only five dots are drawn and Done appears at
 * index 4.
 */
package com.zensavel.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;

public class WelcomeScreen extends AppCompatActivity {

    LinearLayout indicatorLayout;
    ViewPager pager;
    PagerAdapter pagerAdapter;
    Button skipButton,doneButton;
    ImageView nextButton;
    AppHelper settings;

    /**
     * Tracks which background is applied, so the color changes only on a transition and not on
     * every scroll frame.
     */
    boolean defaultBackground = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Translucent status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.welcome_layout);
        skipButton = (Button)Button.class.cast(findViewById(R.id.btn_skip));
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWelcome();
            }
        });

        settings = AppHelper.getInstance();
        nextButton = (ImageView)findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
        });
        doneButton = (Button)Button.class.cast(findViewById(R.id.done));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWelcome();
            }
        });
        pager = (ViewPager)findViewById(R.id.pager);
        pagerAdapter = new WelcomePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setPageTransformer(true, new ParallaxPageTransformer());

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                int lastPageColor = 0;

                // this should happen only once unless there's a state change
                if (position == pagerAdapter.getCount() - 2 && positionOffset > 0) {
                    if(defaultBackground) {
                        pager.setBackgroundColor(ContextCompat.getColor(WelcomeScreen.this, R.color.primary_material_light));
                        defaultBackground = false;
                    }
                }
                else {
                    if(!defaultBackground) {
                        pager.setBackgroundColor(lastPageColor);
                        defaultBackground = true;
                    }
                }
            }

            @Override
            public void onPageSelected(int i) {

                updateIndicators(i);

                // getCount()-2 = 4, the last real page: Done replaces Skip and Next.
                if(i==pagerAdapter.getCount()-2) {
                    skipButton.setVisibility(View.GONE);
                    nextButton.setVisibility(View.GONE);
                    doneButton.setVisibility(View.VISIBLE);
                }
                else if (i<pagerAdapter.getCount()-2) {
                    skipButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.GONE);
                }
                else if (i==pagerAdapter.getCount()-1) {
                    finishWelcome();
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        // Runs after all the views are wired; for a returning user the activity still finishes
        // right after this.
        proceedIfReturningUser();
        setupIndicators();
    }

    /**
     * AbhiBus.onCreate reads the same flag to report the user as existing to Tune.
     */
    void proceedIfReturningUser(){
        if (settings.isInstalled()){
            startActivity(new Intent(this, ABSplashActivity.class));
            finish();
        } else {
            settings.setInstalled();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pager != null) {
            // Removes the listener so scroll and selection callbacks can't touch views or call
            // finishWelcome after destruction.
            pager.clearOnPageChangeListeners();
        }
    }

    /**
     * Draws one dot per real page (getCount()-1 = 5 dots). The padding is 3 dp rounded to pixels;
     * at density 2.0 that is (int)(6.5) = 6 px on each side.
     */
    private void setupIndicators() {
        indicatorLayout = (LinearLayout)LinearLayout.class.cast(findViewById(R.id.circles));
        float densityMultiplier = getResources().getDisplayMetrics().density;
        int h = (int)(3 * densityMultiplier + 0.5f);
        for(int i = 0; i < pagerAdapter.getCount() - 1; i++) {
            ImageView iv = new ImageView(this);

            iv.setImageResource(R.drawable.ic_chechbox_blank_circle_10dp);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            iv.setLayoutParams(lp);
            iv.setAdjustViewBounds(true);
            iv.setPadding(h, 0, h, 0);
            indicatorLayout.addView(iv);
        }

        updateIndicators(0);
    }

    private void updateIndicators(int position) {
        // Position 5 passes this check, but the loop touches only dots 0 to 4, so no dot is
        // highlighted then. The selected dot gets the transparent_bg filter and the others get
        // text_selected.
        if(position < pagerAdapter.getCount()) {
            for(int i = 0; i < pagerAdapter.getCount() - 1; i++) {
                ImageView iv = (ImageView)indicatorLayout.getChildAt(i);
                if(i == position) {
                    iv.setColorFilter(ContextCompat.getColor(this, R.color.transparent_bg));
                } else {
                    iv.setColorFilter(ContextCompat.getColor(this, R.color.text_selected));
                }
            }
        }
    }

    private void finishWelcome() {
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        Intent mainIntent = new Intent(WelcomeScreen.this, ABSplashActivity.class);
        startActivity(mainIntent);
        finish();
    }

    /**
     * position is a page's offset from the centered page, and only -1 < position < 1 is visible.
     * Shifting the page by -position*width cancels the pager's own slide. The heading and
     * description then move by +position*width and fade by 1-|position|. For example, at position
     * 0.25 and width 1000 the page shifts -250, the heading shifts +250, and the alpha is 0.75.
     */
    public class ParallaxPageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {

            int pageWidth = view.getWidth();

            View welcomeFragment = view.findViewById(R.id.welcome_fragment);
            View heading = view.findViewById(R.id.screen_heading);
            View desc = view.findViewById(R.id.screen_desc);

            if(0 <= position && position < 1){
                com.nineoldandroids.view.ViewHelper.setTranslationX(view, -position * (pageWidth));
            }

            if (-1 < position && position < 0) {
                com.nineoldandroids.view.ViewHelper.setTranslationX(view, -position * (pageWidth));
            }

            // Pages fully off screen or exactly centered are left as they are.
            if (position <= -1.0f || position >= 1.0f) {

            } else if (position != 0) {
                if (welcomeFragment != null) {
                    com.nineoldandroids.view.ViewHelper.setAlpha(welcomeFragment, 1.0f - Math.abs(position));
                }

                if (heading != null) {
                    com.nineoldandroids.view.ViewHelper.setTranslationX(heading, position * (pageWidth));
                    com.nineoldandroids.view.ViewHelper.setAlpha(heading, 1.0f - Math.abs(position));
                }

                if (desc != null) {
                    com.nineoldandroids.view.ViewHelper.setTranslationX(desc, position * (pageWidth));
                    com.nineoldandroids.view.ViewHelper.setAlpha(desc, 1.0f - Math.abs(position));
                }
            }
        }
    }

    /**
     * Maps pages 0 to 5 to the fragment_screen1 to fragment_screen6 layouts and their banners; the
     * last page passes image resource 0.
     */
    private class WelcomePagerAdapter extends FragmentStatePagerAdapter {
        public WelcomePagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {

            ScreenFragment screenFragment = null;
            switch(position) {

                case 0:
                    screenFragment = ScreenFragment.newInstance(R.layout.fragment_screen1,R.drawable.banner_booking);
                    break;
                case 1:
                    screenFragment = ScreenFragment.newInstance(R.layout.fragment_screen2,R.drawable.banner_filter);
                    break;
                case 2:
                    screenFragment = ScreenFragment.newInstance(R.layout.fragment_screen3,R.drawable.banner_payment);
                    break;

                case 3:
                    screenFragment = ScreenFragment.newInstance(R.layout.fragment_screen4,R.drawable.banner_trips);
                    break;

                case 4:
                    screenFragment = ScreenFragment.newInstance(R.layout.fragment_screen5,R.drawable.banner_abhicash);
                    break;
                case 5:
                    screenFragment = ScreenFragment.newInstance(R.layout.fragment_screen6,0);

                default:
                    break;
            }
            return screenFragment;
        }

        @Override
        public int getCount() {
            // This count drives the number of dots, the index-4 Done logic and the index-5 finish.
            return 6;
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps one page back and leaves the activity only from the first page.
        if(pager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }
}
