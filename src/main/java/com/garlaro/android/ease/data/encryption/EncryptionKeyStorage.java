package com.garlaro.android.ease.data.encryption;

import android.util.Base64;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Keeps the RSA public keys the API sends, by id, and encrypts form values with them. Only the API
 * holds the private keys.
 */
public class EncryptionKeyStorage {

    private static final String TAG = "EncryptionKeyStorage";
    private static final EncryptionKeyStorage sInstance = new EncryptionKeyStorage();

    private final Map<String, PublicKey> mKeys = new HashMap<>();

    public static EncryptionKeyStorage getInstance() {
        return sInstance;
    }

    /**
     * Stores keys given as [{"id": ..., "publicKey": Base64 of the X.509 encoding}, ...]; null or
     * unreadable entries are skipped.
     */
    public synchronized void putKeys(JsonNode keys) {
        if (keys == null) {
            return;
        }
        for (JsonNode key : keys) {
            try {
                byte[] encoded = Base64.decode(key.path("publicKey").asText(), Base64.DEFAULT);
                mKeys.put(key.path("id").asText(), KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded)));
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                Log.e(TAG, "Unreadable key " + key.path("id").asText(), e);
            }
        }
    }

    /**
     * @return the value encrypted with RSA (PKCS#1 padding) under the named key, Base64 encoded,
     * or null when the key is unknown or encryption fails
     */
    public synchronized String encryptValue(String value, String cipherKeyId) {
        PublicKey key = mKeys.get(cipherKeyId);
        if (key == null || value == null) {
            Log.e(TAG, "No key " + cipherKeyId + " for a value to encrypt");
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Encryption with " + cipherKeyId + " failed", e);
            return null;
        }
    }
}
