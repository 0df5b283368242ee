// Stand-in for the Sandrios camera launcher (the library is not served here): the builder ListCaptureAdapter calls; launchCamera() opens the capture screen for result.
package com.sandrios.sandriosCamera.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.sandrios.sandriosCamera.internal.ui.CaptureActivity;

/**
 * Setters store values in one Bundle and return this for chaining; launchCamera sends that Bundle
 * as extras to CaptureActivity under the given request code.
 */
public class SandriosCamera {
    private final Activity activity;
    private final int requestCode;
    private final Bundle options = new Bundle();

    public SandriosCamera(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public SandriosCamera setShowPicker(boolean showPicker) {
        options.putBoolean("showPicker", showPicker);
        return this;
    }

    public SandriosCamera setVideoFileSize(int size) {
        options.putInt("videoFileSize", size);
        return this;
    }

    public SandriosCamera setMediaAction(int action) {
        options.putInt("mediaAction", action);
        return this;
    }

    public SandriosCamera setMaxPic(int max) {
        options.putInt("maxPic", max);
        return this;
    }

    public SandriosCamera setNbPic(int nb) {
        options.putInt("nbPic", nb);
        return this;
    }

    public SandriosCamera enableImageCropping(boolean enabled) {
        options.putBoolean("imageCropping", enabled);
        return this;
    }

    public void launchCamera() {
        activity.startActivityForResult(new Intent(activity, CaptureActivity.class).putExtras(options), requestCode);
    }
}
