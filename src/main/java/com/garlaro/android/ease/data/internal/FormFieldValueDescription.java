/*
 * Holds one form field's value with the flags that decide whether and how it is sent; all six
 * fields are final, so an instance never changes after construction.
 */
package com.garlaro.android.ease.data.internal;

/**
 * A form field's value together with what decides whether and how it is sent.
 */
public class FormFieldValueDescription {

    /**
     * Each field is set only by the constructor, so a holder can be handed between threads or
     * stored without defensive copying of its flags.
     */
    public final boolean optional;
    public final boolean shown;
    public final boolean needsEncryption;
    public final String value;
    public final String cipherKeyId;
    public final boolean forceUnshownValidation;

    public FormFieldValueDescription(boolean optional, boolean shown, boolean needsEncryption, String value,
                                     String cipherKeyId, boolean forceUnshownValidation) {
        this.optional = optional;
        this.shown = shown;
        this.needsEncryption = needsEncryption;
        this.value = value;
        this.cipherKeyId = cipherKeyId;
        this.forceUnshownValidation = forceUnshownValidation;
    }
}
