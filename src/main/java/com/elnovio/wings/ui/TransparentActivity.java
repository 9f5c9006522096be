/*
 * Finishes itself inside onCreate, so starting it ends the activity at once without showing
 * content.
 */
package com.elnovio.wings.ui;

import android.app.Activity;
import android.os.Bundle;

public class TransparentActivity extends Activity {

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

}
