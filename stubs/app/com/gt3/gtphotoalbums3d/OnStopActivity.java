/*
 * Stand-in for the promotion screen that MainActivity shows on one stop in three when the user
 * leaves the app. The promotion itself is not rebuilt: this screen shows one line, and Back
 * closes it.
 */
package com.gt3.gtphotoalbums3d;

import android.app.Activity;
import android.os.Bundle;

public class OnStopActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.on_stop_activity);
    }
}
