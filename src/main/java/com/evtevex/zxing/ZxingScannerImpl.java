/*
 * Launches the ZXing scan activity through IntentIntegrator. The result returns to the calling
 * activity, where IntentIntegrator.parseActivityResult can read it, as ZxingResultHandlerImpl
 * does.
 */
package com.evtevex.zxing;

import android.content.Context;

import com.google.zxing.integration.android.IntentIntegrator;
import com.evtevex.android.activities.BaseActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ZxingScannerImpl  implements ZxingScanner{

    @Override
    public void startZxingScanner(Context context, boolean skipSymbologies) {

        // The context must be a BaseActivity, or the cast throws ClassCastException.
        IntentIntegrator scannerIntegrator = new IntentIntegrator((BaseActivity) context);
        scannerIntegrator.setCameraId(0);
        scannerIntegrator.setOrientationLocked(false);
        // With skipSymbologies true, no formats are set and the integrator's default applies;
        // otherwise scanning is limited to the listed formats.
        if (!skipSymbologies) {
            List<String> formats = Collections.unmodifiableList(Arrays.asList("QR_CODE", "ITF", "EAN_8", "EAN_13", "CODE_39", "CODE_93", "CODE_128"));
            scannerIntegrator.setDesiredBarcodeFormats(formats);
        }
        scannerIntegrator.setBeepEnabled(false);
        scannerIntegrator.setBarcodeImageEnabled(false);
        scannerIntegrator.initiateScan();
    }
}
