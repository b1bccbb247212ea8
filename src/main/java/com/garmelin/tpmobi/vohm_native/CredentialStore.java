/*
 * Stores a login id and secret encrypted with Conceal in the app's private SharedPreferences file
 * named by R.string.app_preference, and reports whether they exist, match given input, or should
 * be kept. saveCredentials encrypts each value with a 256-bit Crypto whose key is held by a
 * SharedPrefsBackedKeyChain, Base64-encodes the result and writes it under "clientWidth" and
 * "clientHeight" together with a "rememberMe" flag. decryptCredentials reverses those steps for
 * matchesCredentials. Both methods must build their Crypto the same way and use the same Entity
 * names, or decryption fails. clearCredentials removes the three keys but does not touch the key
 * chain.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;

import java.io.UnsupportedEncodingException;

public class CredentialStore {

    /**
     * Removes only keys that are present, and "rememberMe" only when it is true, so a stored false
     * stays. apply() writes asynchronously, so true means the edit was queued, not that it reached
     * disk.
     */
    public static boolean clearCredentials(Context c){
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        boolean isCleared=false;
        preferences = c.getApplicationContext().getSharedPreferences(
                c.getApplicationContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
        editor = preferences.edit();
        try {
            if (preferences.getString("clientWidth", null) != null) editor.remove("clientWidth");
            if (preferences.getString("clientHeight", null) != null) editor.remove("clientHeight");
            if (preferences.getBoolean("rememberMe", false)) editor.remove("rememberMe");

            editor.apply();
            isCleared = true;
        } catch (Exception ex) {
            isCleared = false;
        }
        return isCleared;
    }
    /**
     * Decrypts both stored values and compares them with id and code as UTF-8 strings; true only
     * when both are equal.
     */
    public static boolean matchesCredentials(Context c,String id, String code){
        boolean matches = false;
        try {
            byte[][] storedCredentials = decryptCredentials(c);
            // When decryptCredentials returns null, a zero-filled 1024-byte buffer is decoded in
            // place of each stored value, so the comparison below runs without a null check.
            String storedId = new String(storedCredentials != null ? storedCredentials[0] : new byte[1024], "UTF-8");
            String storedPass = new String(storedCredentials != null ? storedCredentials[1] : new byte[1024], "UTF-8");
            matches = storedPass.equals(code) && storedId.equals(id);
        }catch (UnsupportedEncodingException ex){
            matches = false;
        }
        return matches;
    }
    /**
     * Encrypts id and code separately, with Entity "username" for the id and "password" for the
     * code; each name is bound to its ciphertext and must be repeated exactly in
     * decryptCredentials. Any exception, such as a null id or code, returns false before anything
     * is put into the editor.
     */
    public static boolean saveCredentials(Context c, String id, String code, boolean stayLoggedIn){
        boolean isSaved = false;
        // Key chain persisted in shared preferences.
        SharedPrefsBackedKeyChain keyChain = new SharedPrefsBackedKeyChain(c, CryptoConfig.KEY_256);
        // Crypto instance backed by that key chain
        Crypto crypto = AndroidConceal.get().createCrypto256Bits(keyChain);
        // Get a regular SharedPreferences object for writing below
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        preferences = c.getApplicationContext().getSharedPreferences(
                c.getApplicationContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
        editor = preferences.edit();
        try {
            byte[] cipherTextBytes = crypto.encrypt(id.getBytes("UTF-8"), Entity.create("username"));
            byte[] cipherCodeBytes = crypto.encrypt(code.getBytes("UTF-8"), Entity.create("password"));
            // Base64.DEFAULT inserts line breaks into long output; decryptCredentials decodes with
            // the same flag, so the two must change together.
            String clientWidth = Base64.encodeToString(cipherTextBytes,Base64.DEFAULT);
            String clientHeight = Base64.encodeToString(cipherCodeBytes,Base64.DEFAULT);
            editor.putString("clientWidth", clientWidth);
            editor.putString("clientHeight", clientHeight);
            editor.putBoolean("rememberMe", stayLoggedIn);
            editor.apply();
            isSaved = true;
        } catch (Exception ex) {
            isSaved = false;
        }
        return isSaved;
    }
    /**
     * Only checks that both encrypted strings exist; nothing is decrypted, so true does not mean
     * matchesCredentials can succeed.
     */
    public static boolean hasSavedCredentials(Context c){
        boolean credentialsFound = false;
        SharedPreferences settings = c.getApplicationContext().getSharedPreferences(
                c.getApplicationContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
        try {
            String cipherTextBytes = settings.getString("clientWidth", null);
            String cipherCodeBytes = settings.getString("clientHeight", null);
            credentialsFound = cipherTextBytes != null && cipherCodeBytes != null;
        } catch (Exception ex) {
            credentialsFound = false;
        }
        return credentialsFound;
    }
    public static boolean isRememberMe(Context c){
        SharedPreferences settings = c.getApplicationContext().getSharedPreferences(
                c.getApplicationContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
        // Defaults to false when the flag was never written or was cleared.
        return  settings.getBoolean("rememberMe",false);
    }
    /**
     * Returns {plaintext id, plaintext secret}, or null on any failure: an absent key leaves a
     * null string that Base64.decode cannot handle, and a different key or entity name makes
     * decrypt throw.
     */
    private static byte[][] decryptCredentials(Context c){
        byte[][] credentials = null;
        // Key chain persisted in shared preferences.
        SharedPrefsBackedKeyChain keyChain = new SharedPrefsBackedKeyChain(c, CryptoConfig.KEY_256);
        // Crypto instance backed by that key chain
        Crypto crypto = AndroidConceal.get().createCrypto256Bits(keyChain);
        // Get a regular SharedPreferences object for reading below
        SharedPreferences preferences;
        preferences = c.getApplicationContext().getSharedPreferences(
                c.getApplicationContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
        try {
            String clientWidth = preferences.getString("clientWidth", null);
            String clientHeight = preferences.getString("clientHeight", null);
            byte[] cipherTextBytes = Base64.decode(clientWidth,Base64.DEFAULT);
            byte[] cipherCodeBytes = Base64.decode(clientHeight,Base64.DEFAULT);
            byte[] plaintextId = crypto.decrypt(cipherTextBytes, Entity.create("username"));
            byte[] plainTextSecret = crypto.decrypt(cipherCodeBytes, Entity.create("password"));
            credentials = new byte[][]{plaintextId, plainTextSecret};
        } catch (Exception ex) {
            credentials = null;
        }
        return credentials;
    }
}
