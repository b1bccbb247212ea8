package com.garmelin.tpmobi.vohm_native;

/**
 * Reads the first four ConfigList.items entries when this class is initialized. Fewer than four
 * entries makes initialization fail.
 */
public class AppConfig {
    public static final String firstConfig = ConfigList.items.get(0).value;
    public static final String secondConfig = ConfigList.items.get(1).value;
    public static final String thirdConfig = ConfigList.items.get(2).value;
    public static final String fourthConfig = ConfigList.items.get(3).value;

}
