// Stand-in for the Sandrios capture screen (no camera here): it captures nothing and returns RESULT_CANCELED.
package com.sandrios.sandriosCamera.internal.ui;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
