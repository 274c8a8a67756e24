/*
 * Turns the result of an IntentIntegrator scan into a launch of a show-displayable activity.
 * handleResult must run first and return true, because it stores the parsed result that execute
 * reads. QR codes and other formats build their target URI differently.
 */
package com.evtevex.zxing;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.evtevex.android.activities.BaseActivity;
import com.evtevex.beta.R;

import java.net.URLEncoder;

public class ZxingResultHandlerImpl implements ZxingResultHandler{

    private IntentResult intentResult;

    public boolean handleResult(int requestCode, int resultCode, Intent data){

        intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // parseActivityResult yields null when the activity result is not a scan result, so false
        // means there is nothing to execute.
        return intentResult != null;
    }

    @Override
    public void execute(BaseActivity activity) {

        if (BarcodeFormat.QR_CODE.name().equalsIgnoreCase(intentResult.getFormatName())) {
            try {
                final Intent intent = new Intent(activity.getString(R.string.SHOW_DISPLAYABLE_ACTIVITY_ACTION));
                String contents = intentResult.getContents();
                StringBuilder sb = new StringBuilder();

                // QR contents that already begin with the DATA_PARSE_URI string are opened as they
                // are; otherwise they are URL-encoded behind the DATA_PARSE_SHOW_URI string and
                // unknown:.
                if (contents != null && contents.startsWith(activity.getString(R.string.DATA_PARSE_URI))) {
                    sb.append(contents);
                } else {
                    sb.append(activity.getString(R.string.DATA_PARSE_SHOW_URI));
                    sb.append("unknown:");
                    sb.append(URLEncoder.encode(contents));
                }
                intent.setData(Uri.parse(sb.toString()));

                activity.startActivity(intent);
            } catch (NullPointerException npe) {
            }
        } else {

            // Non-QR results with empty contents start nothing. Otherwise the format name becomes
            // a URI segment, so EAN_13 with 5901234123457 gives the show prefix followed by
            // EAN_13:5901234123457.
            if (!TextUtils.isEmpty(intentResult.getContents())) {
                StringBuilder sb = new StringBuilder()
                        .append(activity.getString(R.string.DATA_PARSE_SHOW_URI))
                        .append(intentResult.getFormatName())
                        .append(":")
                        .append(URLEncoder.encode(intentResult.getContents()));

                try {
                    final Intent intent = new Intent(activity.getString(R.string.SHOW_DISPLAYABLE_ACTIVITY_ACTION));
                    intent.setData(Uri.parse(sb.toString()));

                    activity.startActivity(intent);
                } catch (NullPointerException npe) {
                }
            }
        }
    }
}
