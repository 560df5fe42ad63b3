/*
 * Shows one image page inside DetailActivity and reports its load outcome, reload taps and toolbar
 * toggles back to that activity. Its lifecycle and load callbacks come from BaseImageFragment.
 * Each activity call first checks getActivity, so a callback that arrives while the fragment is
 * detached does nothing.
 */
package cn.com.ry.app.mark.ui.detail;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import cn.com.ry.app.mark.common.ui.BaseImageFragment;

/**
 * Full-screen image page hosted by DetailActivity; it reports load results back to that activity
 * and lets taps show or hide the toolbar.
 */
public class DetailFragment extends BaseImageFragment {
    /**
     * Puts the URI in the arguments bundle under "arg_image_uri" rather than a field, so the
     * framework restores it when it recreates the fragment.
     */
    public static DetailFragment newInstance(Uri imageUri) {
        Bundle args = new Bundle();
        args.putParcelable("arg_image_uri", imageUri);
        DetailFragment fragment = new DetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The base class must run first, because the listeners below are attached to layoutImage,
        // imageView and errorLayout.
        super.onViewCreated(view, savedInstanceState);

        // Taps on the container, the image and the error view all do the same thing, so a tap
        // anywhere shows or hides the toolbar.
        layoutImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleToolbar();
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleToolbar();
            }
        });

        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleToolbar();
            }
        });
    }

    @Override
    protected void onImageFailed() {
        super.onImageFailed();
        // getActivity returns null once the fragment is detached, for example when a slow load
        // finishes after the page is gone, so the report is dropped.
        DetailActivity activity = (DetailActivity) getActivity();
        if (activity == null) {
            return;
        }
        if (!(activity instanceof DetailActivity)) {
            return;
        }
        // A failure is reported with false; onImageLoaded reports the same imageUri with true.
        activity.addLoadedImage(imageUri, false);
    }

    @Override
    protected void onImageLoaded() {
        super.onImageLoaded();
        DetailActivity activity = (DetailActivity) getActivity();
        if (activity == null) {
            return;
        }
        if (!(activity instanceof DetailActivity)) {
            return;
        }
        activity.addLoadedImage(imageUri, true);
    }

    @Override
    protected void onReloadClick() {
        super.onReloadClick();
        DetailActivity activity = (DetailActivity) getActivity();
        if (activity == null) {
            return;
        }
        if (!(activity instanceof DetailActivity)) {
            return;
        }
        // The reload request goes to the activity after the base class has handled the tap.
        activity.reloadImages();
    }

    /**
     * Shared by all three click listeners; it does nothing when no activity is attached.
     */
    private void toggleToolbar() {
        DetailActivity activity = (DetailActivity) getActivity();
        if (activity == null) {
            return;
        }
        if (!(activity instanceof DetailActivity)) {
            return;
        }
        activity.toggleToolbar();
    }
}
