/*
 * Renders one welcome page. newInstance stores a layout id and an image resource in the fragment
 * arguments. onCreateView inflates that layout and fills whichever heading, description and image
 * views it contains.
 */
package com.zensavel.mobile;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;

public class ScreenFragment extends Fragment {

    /**
     * Arguments are used instead of fields because the framework keeps them when it recreates the
     * fragment.
     */
    public static ScreenFragment newInstance(int resource,int image) {
        ScreenFragment myFragment = new ScreenFragment();

        Bundle args = new Bundle();
        args.putInt("layoutId", resource);
        args.putInt("image", image);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        // The -1 default applies only when the argument is absent; newInstance always sets it.
        ViewGroup rootView = (ViewGroup)inflater.inflate(
                getArguments().getInt("layoutId", -1), container, false);

        TextView heading = (TextView)rootView.findViewById(R.id.screen_heading);
        TextView desc = (TextView)rootView.findViewById(R.id.screen_desc);
        ImageView image  =(ImageView)rootView.findViewById(R.id.img);
        // A layout may leave out any of the three views, so each is filled only if it is found.
        if (image != null) {
            image.setImageResource(getArguments().getInt("image"));
        }

        // The heading gets AppHelper's regular typeface, and the description gets its light one
        // below.
        Typeface type = AppHelper.getInstance().getRegularTypeface();
        if (heading != null) {
            heading.setTypeface(type);
        }

        type = AppHelper.getInstance().getLightTypeface();

        if (desc != null) {
            desc.setTypeface(type);
        }

        return rootView;
    }
}
