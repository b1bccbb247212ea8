/*
 * Stand-in for Facebook Conceal's CryptoConfig (Conceal's crypto is native Android code that cannot
 * load on the JVM). Only the members the app calls.
 */
package com.facebook.crypto;

public enum CryptoConfig {
    KEY_256(32);

    public final int keyLength;

    CryptoConfig(int keyLength) {
        this.keyLength = keyLength;
    }
}
