// Stand-in for the com.notbytes barcode reader, a camera scanner that no registry serves:
// only what MainActivity calls. It scans nothing; the real reader hands back a Barcode
// under KEY_CAPTURED_BARCODE.
package com.notbytes.barcode_reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class BarcodeReaderActivity extends Activity {
    public static final String KEY_CAPTURED_BARCODE = "key_captured_barcode";

    public static Intent getLaunchIntent(Context context, boolean first, boolean second) {
        return new Intent(context, BarcodeReaderActivity.class);
    }
}
