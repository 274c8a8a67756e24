/*
 * Adapts the generic screen activity to this app: the cMessage for a shown screen comes from
 * CMessageBuilder, and widgets come from ZxingLayoutResolver. A show action with the scanner id
 * launches the external scanner instead of a screen. After each build the view tree is searched
 * for scanner widgets, and resume, pause and destroy are passed on to their capture managers. The
 * external scanner's result returns through onActivityResult and is executed against this activity
 * when it is recognised.
 */
package com.evtevex.android.activities;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.action.ShowDisplayableAction;
import com.garlaro.android.ease.data.internal.FormFieldValueDescription;
import com.garlaro.android.ease.data.layout.LayoutResolver;
import com.evtevex.android.apiclient.CMessageBuilder;
import com.evtevex.android.apiclient.EvteVexCredentialsManager;
import com.evtevex.zxing.BarcodeScannerWidget;
import com.evtevex.zxing.ZxingCaptureManager;
import com.evtevex.zxing.ZxingLayoutResolver;
import com.evtevex.zxing.ZxingResultHandler;
import com.evtevex.zxing.ZxingResultHandlerImpl;
import com.evtevex.zxing.ZxingScannerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's screen: builds cMessages with CMessageBuilder, widgets with ZxingLayoutResolver, starts
 * the external scanner for the screen id "scanner" and turns its result into a screen.
 */
public abstract class BaseActivity extends EASEActivity {

    /** A screen id that opens the external code scanner instead of a screen. */
    public static final String SCANNER_DISPLAYABLE_ID = "scanner";

    /**
     * Capture managers of the scanner widgets on the current screen, refilled on each build so
     * lifecycle calls reach only the widgets shown now.
     */
    private final List<ZxingCaptureManager> mCaptureManagers = new ArrayList<>();

    public EvteVexCredentialsManager getEvteVexCredentialsManager() {
        return getCredentialsManager();
    }

    /** @return the value description of the screen's form field with this id, or null */
    public FormFieldValueDescription getFormFieldValue(String fieldId) {
        // The map is rebuilt from every registered form field on each call, so each lookup walks
        // all fields.
        return getFormFieldsValuesDescription().get(fieldId);
    }

    /** @return the screen's local variable, or null */
    public String getLocalVariable(String name) {
        return getLocalVariables().get(name);
    }

    @Override
    protected LayoutResolver createLayoutResolver() {
        return new ZxingLayoutResolver(this);
    }

    @Override
    protected ObjectNode buildCMessage(ShowDisplayableAction action) {
        CMessageBuilder builder = new CMessageBuilder();
        builder.setContext(this);
        builder.setProductCode(action.getProductCode());
        builder.setPrefixes(action.getcMsgPrefixes());
        builder.setData(action.getcMsgData());
        return builder.buildMessage();
    }

    @Override
    public void executeAction(Action action) {
        // Only a show action whose id equals "scanner" is caught here; other show actions and
        // every other action go to the base dispatcher. The scanner starts with false for
        // skipSymbologies.
        if (action instanceof ShowDisplayableAction && SCANNER_DISPLAYABLE_ID.equals(((ShowDisplayableAction) action).getDisplayableId())) {
            new ZxingScannerImpl().startZxingScanner(this, false);
        } else {
            super.executeAction(action);
        }
    }

    @Override
    protected void onScreenBuilt(View content) {
        // Cleared first so that managers of a previous screen's widgets get no further lifecycle
        // calls.
        mCaptureManagers.clear();
        collectCaptureManagers(content);
    }

    private void collectCaptureManagers(View view) {
        // The search stops at a scanner widget; only the children of other view groups are
        // visited.
        if (view instanceof BarcodeScannerWidget) {
            mCaptureManagers.add(((BarcodeScannerWidget) view).getCaptureManager());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectCaptureManagers(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after the base resume, so the screen's responses are handed out before the cameras
        // resume.
        for (ZxingCaptureManager captureManager : mCaptureManagers) {
            captureManager.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (ZxingCaptureManager captureManager : mCaptureManagers) {
            captureManager.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (ZxingCaptureManager captureManager : mCaptureManagers) {
            captureManager.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ZxingResultHandler resultHandler = new ZxingResultHandlerImpl();
        // A new handler for each result; execute runs only when handleResult recognises the result
        // as the scanner's, so other results, such as Google Pay's handled in the base class, pass
        // through.
        if (resultHandler.handleResult(requestCode, resultCode, data)) {
            resultHandler.execute(this);
        }
    }
}
