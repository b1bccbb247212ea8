/*
 * A fixed, ordered list of named string settings built once when the class loads; the two stream
 * entries are derived from SERVER, so a server given by system property moves them too.
 */
package com.garmelin.tpmobi.vohm_native;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's configuration entries: the audio section's four tab titles, then the server's base
 * URL, the live and backup radio streams, and the push gateway's user and token. The server is
 * "https://localhost:8443/" unless the "vohm.server" system property names another; the gateway's
 * user and token come from "vohm.notify.user" and "vohm.notify.token" (defaults "vohm-console" and
 * "vohm-local-token").
 */
public class ConfigList {

    /**
     * Read once at class load; setting the property later changes nothing.
     */
    public static final String SERVER = System.getProperty("vohm.server", "https://localhost:8443/");

    /**
     * Filled by an instance initializer, so entries keep the order in which they are added.
     */
    public static final List<Item> items = new ArrayList<Item>() {{
        add(new Item("tab_devotions", "Devotions"));
        add(new Item("tab_bible_studies", "Bible Studies"));
        add(new Item("tab_series", "Series"));
        add(new Item("tab_presenters", "Presenters"));
        add(new Item("server", SERVER));
        // Plain concatenation: a SERVER value without a trailing slash runs straight into
        // "radio/live".
        add(new Item("stream_live", SERVER + "radio/live"));
        add(new Item("stream_backup", SERVER + "radio/backup"));
        add(new Item("notify_user", System.getProperty("vohm.notify.user", "vohm-console")));
        add(new Item("notify_token", System.getProperty("vohm.notify.token", "vohm-local-token")));
    }};

    /**
     * An immutable name and value pair.
     */
    public static class Item {
        public final String name;
        public final String value;

        public Item(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
