/*
 * Declares an empty class with no fields or methods, referenced by ChannelApiModel.
 */
package com.garmelin.tpmobi.vohm_native.models.channel;

public class ChannelItem
{
}
