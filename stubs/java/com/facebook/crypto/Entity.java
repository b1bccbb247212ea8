/*
 * Stand-in for Facebook Conceal's Entity: the name bound to a ciphertext as associated data.
 */
package com.facebook.crypto;

import java.nio.charset.StandardCharsets;

public class Entity {
    private final byte[] bytes;

    private Entity(String name) {
        this.bytes = name.getBytes(StandardCharsets.UTF_8);
    }

    public static Entity create(String name) {
        return new Entity(name);
    }

    public byte[] getBytes() {
        return bytes;
    }
}
