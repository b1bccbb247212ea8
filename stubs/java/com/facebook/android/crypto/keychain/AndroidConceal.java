/*
 * Stand-in for Facebook Conceal's AndroidConceal: hands out Crypto instances.
 */
package com.facebook.android.crypto.keychain;

import com.facebook.crypto.Crypto;
import com.facebook.crypto.KeyChain;

public class AndroidConceal {
    private static final AndroidConceal INSTANCE = new AndroidConceal();

    public static AndroidConceal get() {
        return INSTANCE;
    }

    public Crypto createCrypto256Bits(KeyChain keyChain) {
        return new Crypto(keyChain);
    }
}
