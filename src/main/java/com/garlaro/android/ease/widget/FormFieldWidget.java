package com.garlaro.android.ease.widget;

import com.garlaro.android.ease.data.internal.FormFieldValueDescription;

import java.util.Map;

/**
 * A widget whose value a screen sends on: identified by its view id, optionally cached between
 * builds and encrypted with a key of the API.
 */
public interface FormFieldWidget {

    String getViewId();

    void setValue(String value);

    String getValue();

    void setCacheable(boolean cacheable);

    boolean isCacheable();

    void setCipherKeyId(String cipherKeyId);

    boolean needsEncryption();

    String getCipherKeyId();

    String getName();

    void setOptional(boolean optional);

    boolean isOptional();

    /** Puts this field's value description under its view id. */
    void fillFieldsValuesDescription(Map<String, FormFieldValueDescription> fieldsValuesDescription);

    boolean isForceUnshownValidation();

    void setForceUnshownValidation(boolean forceUnshownValidation);
}
