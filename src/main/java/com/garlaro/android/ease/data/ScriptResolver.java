package com.garlaro.android.ease.data;

import android.util.Log;

import com.evtevex.android.activities.BaseActivity;
import com.garlaro.android.ease.data.internal.FormFieldValueDescription;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs a screen's script as JavaScript (Rhino, interpreted) and gives its result as text. A script
 * is marked by SCRIPT_PREFIX ("javascript:(0.25*2).toFixed(2)"); any other text is not a script.
 * The script reads the screen's form field values and local variables by name.
 */
public class ScriptResolver {

    private static final String TAG = "ScriptResolver";
    public static final String SCRIPT_PREFIX = "javascript:";

    /** @return the script's result as a string, the text itself when it is not marked as a script, or null when the script fails */
    public static String runScriptForString(BaseActivity context, String script) {
        if (!script.startsWith(SCRIPT_PREFIX)) {
            return script;
        }
        Context rhino = Context.enter();
        try {
            // Android cannot load generated classes, so the script is interpreted.
            rhino.setOptimizationLevel(-1);
            Scriptable scope = new ScreenValues(context);
            scope.setPrototype(rhino.initSafeStandardObjects());
            Object result = rhino.evaluateString(scope, script.substring(SCRIPT_PREFIX.length()), "cMessage", 1, null);
            return Context.toString(result);
        } catch (RhinoException e) {
            Log.e(TAG, "Script failed: " + script, e);
            return null;
        } finally {
            Context.exit();
        }
    }

    /** The script's scope: a form field's value by its id, else a local variable, else the standard objects. */
    private static class ScreenValues extends ScriptableObject {
        private final BaseActivity mContext;

        ScreenValues(BaseActivity context) {
            mContext = context;
        }

        private String value(String name) {
            FormFieldValueDescription field = mContext.getFormFieldValue(name);
            return field == null ? mContext.getLocalVariable(name) : field.value == null ? "" : field.value;
        }

        @Override
        public Object get(String name, Scriptable start) {
            String value = value(name);
            return value != null ? value : super.get(name, start);
        }

        @Override
        public boolean has(String name, Scriptable start) {
            return value(name) != null || super.has(name, start);
        }

        @Override
        public String getClassName() {
            return "ScreenValues";
        }
    }
}
