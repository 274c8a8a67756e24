package com.garlaro.android.ease.data;

import android.util.Log;

import com.evtevex.android.activities.BaseActivity;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

/**
 * Runs a screen's script as JavaScript (Rhino, interpreted) and gives its result as text.
 */
public class ScriptResolver {

    private static final String TAG = "ScriptResolver";

    /** @return the script's result as a string, or null when the script fails */
    public static String runScriptForString(BaseActivity context, String script) {
        Context rhino = Context.enter();
        try {
            // Android cannot load generated classes, so the script is interpreted.
            rhino.setOptimizationLevel(-1);
            Scriptable scope = rhino.initSafeStandardObjects();
            Object result = rhino.evaluateString(scope, script, "cMessage", 1, null);
            return Context.toString(result);
        } catch (RhinoException e) {
            Log.e(TAG, "Script failed: " + script, e);
            return null;
        } finally {
            Context.exit();
        }
    }
}
