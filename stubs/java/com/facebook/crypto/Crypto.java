/*
 * Stand-in for Facebook Conceal's Crypto, doing real authenticated encryption with javax.crypto:
 * AES-256-GCM with a random 12-byte IV in front of the ciphertext and the entity name as
 * associated data, so a ciphertext decrypts only under the entity it was made for.
 */
package com.facebook.crypto;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private final KeyChain keyChain;

    public Crypto(KeyChain keyChain) {
        this.keyChain = keyChain;
    }

    public byte[] encrypt(byte[] plainText, Entity entity) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv, entity).doFinal(plainText);
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        return out;
    }

    public byte[] decrypt(byte[] cipherText, Entity entity) throws Exception {
        byte[] iv = Arrays.copyOf(cipherText, IV_LENGTH);
        return cipher(Cipher.DECRYPT_MODE, iv, entity)
                .doFinal(cipherText, IV_LENGTH, cipherText.length - IV_LENGTH);
    }

    private Cipher cipher(int mode, byte[] iv, Entity entity) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(keyChain.getCipherKey(), "AES"), new GCMParameterSpec(TAG_BITS, iv));
        cipher.updateAAD(entity.getBytes());
        return cipher;
    }
}
