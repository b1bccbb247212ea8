/*
 * Stand-in for Facebook Conceal's KeyChain: the source of the cipher key.
 */
package com.facebook.crypto;

public interface KeyChain {
    byte[] getCipherKey() throws Exception;
}
