/*
 * Jackson model of one screen, filled from JSON through the @JsonProperty names on its fields; a
 * property absent from the JSON leaves the field at its initializer. The layout can arrive inline,
 * or only as layoutId, and setLayout lets it be filled in after reading. Local variables,
 * post-build actions and the raw encryption key list travel with the screen. The getters return
 * the stored map, arrays and tree themselves, so callers share them with this object.
 */
package com.garlaro.android.ease.data.fabric;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * A screen as the API describes it: its layout (or the id of a cached one), the variables it
 * brings and the actions to run once it is built.
 */
public class Displayable {

    @JsonProperty("id")
    private String mId;

    @JsonProperty("title")
    private String mTitle;

    @JsonProperty("cacheable")
    private boolean mCacheable;

    /**
     * BETA when the JSON omits it; with JsonMapperProvider's mapper an unknown name reads as null.
     */
    @JsonProperty("uiGeneration")
    private Types.UIGeneration mUIGeneration = Types.UIGeneration.BETA;

    @JsonProperty("keyboardType")
    private int mKeyboardType;

    @JsonProperty("hideActionBar")
    private boolean mHideActionBar;

    /**
     * Screens are interactive unless the JSON sets false.
     */
    @JsonProperty("interactive")
    private boolean mInteractive = true;

    @JsonProperty("layoutId")
    private String mLayoutId;

    @JsonProperty("layout")
    private WidgetLayout mLayout;

    /**
     * Starts as an empty map, so a screen without the property still gives a non-null map.
     */
    @JsonProperty("localVariables")
    private Map<String, String> mLocalVariables = new HashMap<>();

    @JsonProperty("actionsAfterBuild")
    private Action[] mActionsAfterBuild;

    /**
     * Kept as an untyped JSON tree; its shape is the id/publicKey array that
     * EncryptionKeyStorage.putKeys reads.
     */
    @JsonProperty("encryptionKeys")
    private JsonNode mEncryptionKeys;

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isCacheable() {
        return mCacheable;
    }

    public Types.UIGeneration getUIGeneration() {
        return mUIGeneration;
    }

    public int getKeyboardType() {
        return mKeyboardType;
    }

    public boolean isHideActionBar() {
        return mHideActionBar;
    }

    public boolean isInteractive() {
        return mInteractive;
    }

    public String getLayoutId() {
        return mLayoutId;
    }

    public WidgetLayout getLayout() {
        return mLayout;
    }

    /**
     * Lets a layout known only by layoutId be set after the screen is read.
     */
    public void setLayout(WidgetLayout layout) {
        mLayout = layout;
    }

    public Map<String, String> getLocalVariables() {
        return mLocalVariables;
    }

    public Action[] getActionsAfterBuild() {
        return mActionsAfterBuild;
    }

    public JsonNode getEncryptionKeys() {
        return mEncryptionKeys;
    }
}
