/*
 * Activity entry point that does all its work in onCreate, handing its intent to
 * UpdateInstallReceiver.handle with itself as context, then closing without a layout.
 */
package com.lanronia.tv;

import android.app.Activity;
import android.os.Bundle;

/** Passes the launch intent to UpdateInstallReceiver and finishes immediately. */
public final class UpdateInstallActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdateInstallReceiver.handle(this, getIntent());
        finish();
    }
}
