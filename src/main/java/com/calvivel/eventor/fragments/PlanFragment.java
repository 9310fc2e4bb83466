/*
 * Shows a location's floor-plan image in a TouchImageView, with a progress bar handed to the image
 * loader alongside it. The Map comes from saved state after recreation or from MAP_EXTRA_KEY in
 * the arguments. onSaveInstanceState saves the Map again so that the image can be reloaded after
 * recreation.
 */
package com.calvivel.eventor.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.calvivel.eventor.R;
import com.calvivel.eventor.TouchImageView;
import com.calvivel.eventor.model.Map;
import com.calvivel.eventor.utils.ImageUtil;
import com.calvivel.eventor.utils.LogUtil;

public class PlanFragment extends Fragment {
    public static final String TAG = "PlanFragment";
    public static final String MAP_EXTRA_KEY = "PlanFragment.map";
    public static final String MAP_SAVED_STATE_KEY = "PlanFragment.map_saved";

    private Map map;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logDebug(TAG, "onCreate");
        Bundle arguments = getArguments();

        // Saved state takes precedence over the arguments.
        if (savedInstanceState != null) {
            map = (Map) savedInstanceState.getSerializable(MAP_SAVED_STATE_KEY);
        } else if (arguments != null) {
            map = (Map) arguments.getSerializable(MAP_EXTRA_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.logDebug(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_plan, container, false);
        final TouchImageView planTouchImageView = (TouchImageView) view.findViewById(R.id.planTouchImageView);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // A non-null Map is required: with neither saved state nor arguments, map stays null and
        // getPlanImageId throws here.
        String imageId = map.getPlanImageId();
        ImageUtil.getInstance(getContext().getApplicationContext()).getImageForTouchImageView(imageId, planTouchImageView, progressBar, R.drawable.ic_stub);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(MAP_SAVED_STATE_KEY, map);
    }
}
