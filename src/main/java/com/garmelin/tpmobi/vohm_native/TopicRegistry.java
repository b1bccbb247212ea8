/*
 * Builds four fixed topic categories once, at class load, from parallel title and icon lists and
 * exposes them in index order via topics and by id via topicsById. Static initializers run in
 * textual order, so titles, titleCopy and iconIds are filled before the static block creates the
 * topics. Each topic's id is its index as a string, "0" to "3", and its code comes from
 * generateCode.
 */
package com.garmelin.tpmobi.vohm_native;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Describes each topic category.
 * Use topics to list all categories and topicsById to lookup details
 * about a particular category.
 */
public class TopicRegistry {

    public static final List<Topic> topics = new ArrayList<>();
    public static final Map<String, Topic> topicsById = new HashMap<>();
    private static final ArrayList<String> titles =
            new ArrayList<String>(){{
                add("Devotions");
                add("Bible Studies");
                add("Series");
                add("Presenters");
            }};

    private static final ArrayList<String> titleCopy =
            new ArrayList<String>(){{
                // titles is declared above, so its entries already exist when this copy runs.
                for (int i=0; i < titles.size(); i++) {
                    add(titles.get(i));
                }
            }};
    private static final ArrayList<Integer> iconIds = new ArrayList<Integer>() {{
        add(R.drawable.icon_devotions);
        add(R.drawable.icon_bible_studies_128);
        add(R.drawable.icon_series_128);
        add(R.drawable.icon_presenter_128);
    }};
    static {
        // Bounded by iconIds, so titles must have at least as many entries or class initialization
        // throws IndexOutOfBoundsException.
        for (int i=0; i < iconIds.size(); i++){
            register(createTopic(i));
        }
    }

    private static Topic createTopic(int i) {
        return new Topic(
                String.valueOf(i),
                titles.get(i),
                generateCode(i),
                iconIds.get(i)
        );
    }

    private static void register(Topic item) {
        topics.add(item);
        topicsById.put(item.id, item);
    }

    /**
     * A fresh Random with the fixed seed 30 is made on every call, so the code depends only on i:
     * the first draw below the bound i+30, a value from 0 to i+29, the same on every run and
     * device.
     */
    private static String generateCode(int i) {
        Random rand = new Random(30);

        return String.valueOf(rand.nextInt(i+30));
    }

    /**
     * Immutable holder for one topic; toString returns the name, so widgets that render items via
     * toString, such as ArrayAdapter, show the title.
     */
    public static class Topic {

        public final String id;
        public final String name;
        public final String code;
        public final int iconRes;

        public Topic(String id, String name, String code, int iconRes) {
            this.id = id;
            this.name = name;
            this.code = code;
            this.iconRes = iconRes;

        }

        @Override
        public String toString() {
            return name;
        }
    }
}
