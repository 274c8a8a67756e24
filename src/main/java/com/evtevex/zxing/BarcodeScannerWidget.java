/*
 * Embeds a camera barcode scanner as a layout widget and turns each decode into app navigation.
 * The constructor reads the callback screen id and success action from the BarcodeScannerView,
 * then starts the nested BarcodeCaptureManager, whose returnResult hook receives the decoded
 * result. With a success action set, executeAction writes the scanned text into that action and
 * runs it followed by an ExitAction. Without one, the capture manager builds a show-displayable
 * URI, starts an activity for it and finishes the current activity.
 */
package com.evtevex.zxing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.action.ExitAction;
import com.garlaro.android.ease.data.fabric.action.GenericAction;
import com.garlaro.android.ease.data.fabric.action.SequentialAction;
import com.garlaro.android.ease.data.fabric.action.ShowDisplayableAction;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.BarcodeScannerView;
import com.garlaro.android.ease.widget.MarginHelper;
import com.garlaro.android.ease.widget.ViewWidget;
import com.evtevex.beta.R;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class BarcodeScannerWidget extends DecoratedBarcodeView implements ViewWidget {

    /**
     * Key under which the scanned text travels: the query name cmsg_barcode_data in built URIs, a
     * cMsg prefix for ShowDisplayableAction, and a map key for GenericAction.
     */
    public static final String bar_code_data_prefix = "barcode_data";
    private final ZxingCaptureManager mCapture;
    private EASEActivity mContext;
    private String mCallbackScreenId;
    private Action mSuccessAction;
    private MarginHelper mMarginHelper;

    public BarcodeScannerWidget(EASEActivity context, BarcodeScannerView barcodeScannerView) {
        super(context);

        mContext = context;
        mCallbackScreenId = barcodeScannerView.getCallbackScreenId();
        mSuccessAction = barcodeScannerView.getSuccessAction();
        mMarginHelper = new MarginHelper(mContext, Types.UIGeneration.BETA);
        // The capture manager is bound to this view; decode() registers for a decode and
        // onResume() starts the camera, so scanning begins as soon as the widget is constructed.
        mCapture = new BarcodeCaptureManager(mContext, this);
        mCapture.decode();
        mCapture.onResume();
    }

    public String getCallbackScreenId() {
        return mCallbackScreenId;
    }

    public Action getSuccessAction() {
        return mSuccessAction;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams l) {
        // Margins are applied after the superclass stores the params, so the helper acts on the
        // params just installed.
        super.setLayoutParams(l);
        mMarginHelper.applyMargins(this);
    }

    public ZxingCaptureManager getCaptureManager(){
        return mCapture;
    }

    /**
     * Replaces the library's default result delivery with app navigation; it keeps the widget
     * because returnResult needs the widget's callback screen id and success action.
     */
    public static class BarcodeCaptureManager extends CaptureManager implements ZxingCaptureManager {

            Activity mActivity;
            BarcodeScannerWidget barcodeView;

            public BarcodeCaptureManager(Activity activity, BarcodeScannerWidget barcodeView) {
                super(activity, barcodeView);

                mActivity = activity;
                this.barcodeView = barcodeView;
            }

            @Override
            protected void returnResult(BarcodeResult rawResult) {

                try {

                    // A success action takes precedence; the URI path below, including finishing
                    // the activity, runs only when none is configured.
                    if (barcodeView.getSuccessAction() != null) {

                        barcodeView.executeAction(rawResult);

                    } else {

                        Intent intent = new Intent(mActivity.getString(R.string.SHOW_DISPLAYABLE_ACTIVITY_ACTION));
                        String contents = rawResult.getText();
                        StringBuilder sb = new StringBuilder();

                        // Text that already starts with the DATA_PARSE_URI string is used
                        // unchanged; anything else is URL-encoded and wrapped. Example: callback
                        // id scr1 and text A B give the DATA_PARSE_SHOW_URI string followed by
                        // scr1&cmsg_barcode_data=A+B, and with no callback id the same text gives
                        // that prefix plus unknown:A+B.
                        if (contents != null && contents.startsWith(mActivity.getString(R.string.DATA_PARSE_URI))) {
                            sb.append(contents);

                        } else {
                            sb.append(mActivity.getString(R.string.DATA_PARSE_SHOW_URI));

                            if (barcodeView.getCallbackScreenId() != null) {
                                sb.append(barcodeView.getCallbackScreenId());
                                sb.append("&cmsg_" + bar_code_data_prefix + "=");
                            } else {
                                sb.append("unknown:");
                            }

                            sb.append(URLEncoder.encode(contents));
                        }

                        intent.setData(Uri.parse(sb.toString()));
                        mActivity.startActivity(intent);
                        // Finishing removes the scanner screen, so going back does not return to
                        // the camera.
                        mActivity.finish();
                    }

                } catch(NullPointerException npe){

                }
            }

        }

    @Override
    public void setManagedByAdapter(BaseAdapter adapter, ManagingListViewAdapter managedBy) {

    }

    /**
     * Negative values keep the current margin, so setMargins(-1, 8, -1, -1) changes only the top
     * margin.
     */
    @Override
    public void setMargins(int l, int t, int r, int b) {

        if(l >= 0) mMarginHelper.setLeftMarginValue(l);
        if(r >= 0) mMarginHelper.setRightMarginValue(r);
        if(t >= 0) mMarginHelper.setTopMarginValue(t);
        if(b >= 0) mMarginHelper.setBottomMarginValue(b);
    }

    @Override
    public void setDisableBottomMargin(boolean disabled) {
        mMarginHelper.bottomDisabled(disabled, this);
    }

    @Override
    public void setDisableTopMargin(boolean disabled) {
        mMarginHelper.topDisabled(disabled, this);
    }

    @Override
    public void setDisableLeftMargin(boolean disabled) {
        mMarginHelper.leftDisabled(disabled, this);
    }

    @Override
    public void setDisableRightMargin(boolean disabled) {
        mMarginHelper.rightDisabled(disabled, this);
    }

    /**
     * Mutates the configured action in place, so every scan adds to the same object.
     * ShowDisplayableAction gets the key and text appended as a prefix/data pair. GenericAction
     * gets them put into its field map, which is created if absent, and a later scan overwrites
     * the earlier value. Other action types run without the text.
     */
    private void executeAction(BarcodeResult rawResult) {

        Action successAction = mSuccessAction;

        if (successAction != null) {

            if (successAction instanceof ShowDisplayableAction) {
                ShowDisplayableAction dSA = (ShowDisplayableAction) successAction;
                dSA.setcMsgPrefixes(addToArray(dSA.getcMsgPrefixes(), bar_code_data_prefix));
                dSA.setcMsgData(addToArray(dSA.getcMsgData(), rawResult.getText()));

            } else if (successAction instanceof GenericAction) {
                GenericAction gA = (GenericAction) successAction;
                Map<String, String> map = gA.getDataForFields();
                if (map == null) {
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put(bar_code_data_prefix, rawResult.getText());
                    gA.setDataForFields(data);
                } else {
                    map.put(bar_code_data_prefix, rawResult.getText());
                }
            }

            // The success action runs first and the ExitAction second, both wrapped in one
            // SequentialAction handed to the activity.
            mContext.executeAction(new SequentialAction().setActions(new Action[]{mSuccessAction, new ExitAction()}));
        }
    }

    /**
     * Returns a new array one longer than the input, with the item last. A null input gives a
     * one-element array; for example, {a} plus b gives {a, b}, and the input is left unchanged.
     */
    String[] addToArray(String[] cMsgDataOrig, String itemToAdd) {

        if (cMsgDataOrig == null) {
            return new String[] { itemToAdd };
        } else {
            String[] result = new String[cMsgDataOrig.length + 1];
            System.arraycopy(cMsgDataOrig, 0, result, 0, cMsgDataOrig.length);
            result[cMsgDataOrig.length] = itemToAdd;
            return result;
        }
    }
}
