/*
 * Shows one help image over a transparent layout and closes on any touch. The "search_bus_help"
 * extra loads an image through Picasso, choosing the RTC or non-RTC drawable by "isRTC". The other
 * flags decode their drawables directly through decodeBitmap. When several flags are true, each
 * later check overwrites the image set by an earlier one.
 */
package com.zensavel.mobile;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.app.abhibus.R;
import com.squareup.picasso.Picasso;

public class FullScreenActivity extends FragmentActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transperent);


        // getExtras() is dereferenced directly, so the launching intent must carry extras; a
        // missing key reads as false.
        Boolean isRTC = getIntent().getExtras().getBoolean("isRTC");
        Boolean isBus = getIntent().getExtras().getBoolean("search_bus_help");
        Boolean isCash = getIntent().getExtras().getBoolean("abhicash_help");
        Boolean isTrips = getIntent().getExtras().getBoolean("trips_help");
        Boolean isMyAccount = getIntent().getExtras().getBoolean("myaccount_help");

        FrameLayout fullScreenLayout = (FrameLayout) findViewById(R.id.fullScreenLayout);
        final ImageView imageView = (ImageView) findViewById(R.id.img);

        fullScreenLayout.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // Any touch on the layout finishes the activity; returning false does not consume
                // the event.
                finish();
                return false;
            }});

        if(isBus) {
            if (isRTC)
            {
                Picasso.with(getApplicationContext()).load(R.drawable.help_rtc).into(imageView);
            }
            else
            {
                Picasso.with(getApplicationContext()).load(R.drawable.help_nonrtc).into(imageView);
            }
        }

        if (isCash)
        {
            imageView.setImageBitmap(decodeBitmap(getResources(), R.drawable.help_abhicash));
        }

        if (isTrips)
        {
            imageView.setImageBitmap(decodeBitmap(getResources(), R.drawable.help_trips));
        }

        if(isMyAccount) {
            imageView.setImageBitmap(decodeBitmap(getResources(), R.drawable.help_trips));
        }

        imageView.invalidate();

    }

    /**
     * First tries a full-size decode. On OutOfMemoryError it retries with inSampleSize 1, 2, 3 and
     * so on up to 32, and stops at the first success. For example, failing at 1 and 2 and
     * succeeding at 3 breaks out with that bitmap.
     */
    private Bitmap decodeBitmap(Resources res, int id)
    {
        Bitmap result = null;

        BitmapFactory.Options options = new BitmapFactory.Options();

        try
        {
            result = BitmapFactory.decodeResource(res, id, options);
        }
        catch (OutOfMemoryError e)
        {
            // A sample size of 1 decodes at the same scale as the first attempt, so this is a
            // straight retry.
            options.inSampleSize = 1;

            while(options.inSampleSize <= 32){

                try
                {
                    result = BitmapFactory.decodeResource(res, id, options);
                    break;
                }
                catch (OutOfMemoryError outOfMemoryError)
                {
                    options.inSampleSize++;
                }
            }
        }
        // Null when every attempt ran out of memory; setImageBitmap then receives null.
        return result;
    }
}
