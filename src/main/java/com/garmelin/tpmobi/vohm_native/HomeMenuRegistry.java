/*
 * Builds a fixed set of home menu entries once, when the class loads, by combining parallel
 * resource-id lists index by index. Each entry gets a fresh random UUID and goes into both a
 * public ordered list and a map keyed by that id.
 */
package com.garmelin.tpmobi.vohm_native;

import com.garmelin.tpmobi.vohm_native.models.HomeMenuApiModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Uses contents that describe each category of the home menu options
 * Use menus to list all options and menusById to lookup details
 * about a particular option.
 */
public class HomeMenuRegistry {

    public static final List<HomeMenuApiModel> menus = new ArrayList<>();
    /**
     * Keys are random UUIDs made at class load, so an id is valid only within the current process
     * run.
     */
    public static final Map<UUID, HomeMenuApiModel> menusById = new HashMap<>();
    /**
     * Title, description, icon and tag lists are parallel, so index i of each describes the same
     * menu entry.
     */
    private static final ArrayList<Integer> titleIds =
            new ArrayList<Integer>(){{
                add(R.string.Audios);
                add(R.string.Videos);
                add(R.string.Radio);
                add(R.string.notifications);
                add(R.string.recorded_audios);
                add(R.string.Videos);
            }};
    private static final ArrayList<Integer> descIds = new ArrayList<Integer>() {{
        add(R.string.Audios_Desc);
        add(R.string.Videos_Desc);
        add(R.string.Radio_Desc);
        add(R.string.Notifications_Desc);
        add(R.string.Radio_Records_Desc);
        add(R.string.Audios_Desc);
    }};
    private static final ArrayList<Integer> iconIds = new ArrayList<Integer>() {{
        add(R.drawable.icon_audio_256_white);
        add(R.drawable.icon_videos);
        add(R.drawable.icon_radio_256_white);
        add(R.drawable.bell_new_48);
        add(R.drawable.recorded_media);
    }};
    private static final ArrayList<String> tags = new ArrayList<String>(){{
        add("main");
        add("main_video");
        add("main_radio");
        add("aux_notify");
        add("aux_record");
    }};
    static {
        // Static initializers run in textual order, so these lists are filled before this loop
        // reads them. The entry count comes from iconIds.
        for (int i=0; i < iconIds.size(); i++){
            registerMenu(createMenu(i));
        }
    }

    private static HomeMenuApiModel createMenu(int i) {
        return new HomeMenuApiModel(
                UUID.randomUUID(),
                titleIds.get(i),
                descIds.get(i),
                iconIds.get(i),
                tags.get(i)
        );
    }

    /**
     * Adds each item to both collections, so the list and the map hold the same entries.
     */
    private static void registerMenu(HomeMenuApiModel item) {
        menus.add(item);
        menusById.put(item.getMenuId(), item);
    }
}
