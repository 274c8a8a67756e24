/*
 * Builds a JSON request message from parallel arrays of key prefixes and data sources, and
 * flattens such a message back into a single space-separated string. Callers set the context,
 * product code, prefixes and data through the setters, then call buildMessage, which looks each
 * data item up through the BaseActivity. convertToOldCMessage is static and works on any
 * ObjectNode, including one returned by buildMessage.
 */
package com.evtevex.android.apiclient;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.data.ScriptResolver;
import com.garlaro.android.ease.data.encryption.EncryptionKeyStorage;
import com.garlaro.android.ease.data.internal.FormFieldValueDescription;
import com.evtevex.android.activities.BaseActivity;

import java.util.Iterator;
import java.util.Map;

/**
 * Holds the inputs for one message; nothing is reset between builds, so a second buildMessage call
 * reuses the same settings.
 */
public class CMessageBuilder {
    private static final String CMESSAGE_PRODUCT_CODE_KEY = "productCode";

    private BaseActivity mContext;
    private String mProductCode;
    /**
     * Each prefix becomes a JSON key, paired by index with the data entry in mData, which must be
     * at least as long.
     */
    private String[] mPrefixes;
    private String[] mData;

    public void setContext(BaseActivity context) {
        mContext = context;
    }

    public void setProductCode(String productCode) {
        mProductCode = productCode;
    }

    public void setPrefixes(String[] prefixes) {
        mPrefixes = prefixes;
    }

    public void setData(String[] data) {
        mData = data;
    }

    /**
     * The product code is added first, only when non-empty. Each data entry is then resolved in a
     * fixed order: the literal "deviceId" in any case gives the device id; otherwise a form field
     * value, then a local variable, and last the result of running the entry as a script.
     */
    public ObjectNode buildMessage() {
        ObjectNode cMessage = JsonMapperProvider.getJsonMapper().createObjectNode();
        if (!TextUtils.isEmpty(mProductCode)) {
            cMessage.put(CMESSAGE_PRODUCT_CODE_KEY, mProductCode);
        }

        // The context must be set before this point whenever both arrays are non-null.
        if(mPrefixes != null && mData != null) {
            for (int index = 0; index < mPrefixes.length; ++index) {
                if ("deviceId".equalsIgnoreCase(mData[index])) {
                    cMessage.put(mPrefixes[index], mContext.getEvteVexCredentialsManager().getDeviceId());
                } else {
                    FormFieldValueDescription fieldValueDescription = mContext.getFormFieldValue(mData[index]);
                    if (fieldValueDescription != null) {
                        String value = fieldValueDescription.value;
                        // A field is sent only if shown or forced to validate, and only when it
                        // has a value or is not optional, so a required empty field is sent as an
                        // empty string.
                        if ((fieldValueDescription.shown || fieldValueDescription.forceUnshownValidation) &&
                                (!TextUtils.isEmpty(value) || !fieldValueDescription.optional)) {
                            // The encrypted text replaces the plain value, using the field's own
                            // cipher key id.
                            if (fieldValueDescription.needsEncryption) {
                                value = EncryptionKeyStorage.getInstance().encryptValue(fieldValueDescription.value, fieldValueDescription.cipherKeyId);
                            }
                            cMessage.put(mPrefixes[index], value);
                        }
                    } else {
                        String variableData = mData[index];
                        if (variableData != null) {
                            String variableValue = mContext.getLocalVariable(variableData);
                            // An empty local variable falls through to the script, so a non-empty
                            // entry always yields a key.
                            if (!TextUtils.isEmpty(variableValue)) {
                                cMessage.put(mPrefixes[index], variableValue);
                            } else if(!TextUtils.isEmpty(mData[index])) {
                                cMessage.put(mPrefixes[index], ScriptResolver.runScriptForString(mContext, mData[index]));
                            }
                        }
                    }
                }
            }
        }

        return cMessage;
    }

    /**
     * The product code comes first with no key, then each other field as its key followed directly
     * by its text, joined by single spaces; for example {"productCode":"P1","a":"x","b":"y"}
     * becomes "P1 ax by". A null node gives "".
     */
    public static String convertToOldCMessage(ObjectNode cMessage) {
        StringBuilder oldCmessage = new StringBuilder();
        if (cMessage != null) {
            if (cMessage.has(CMESSAGE_PRODUCT_CODE_KEY)) {
                oldCmessage.append(cMessage.get(CMESSAGE_PRODUCT_CODE_KEY).asText());
            }

            Iterator<Map.Entry<String, JsonNode>> it = cMessage.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                if (!CMESSAGE_PRODUCT_CODE_KEY.equals(e.getKey())) {
                    // With no product code the first pair gets no leading space.
                    if (oldCmessage.length() > 0) {
                        oldCmessage.append(" ");
                    }
                    oldCmessage.append(e.getKey());
                    oldCmessage.append(e.getValue().asText());
                }
            }
        }
        return oldCmessage.toString();
    }
}
