/*
 * Groups an ETag, a kind string, a PageInfo and a ChannelItem array as private fields, with no
 * methods.
 */
package com.garmelin.tpmobi.vohm_native.models;

import com.garmelin.tpmobi.vohm_native.models.channel.ChannelItem;
import com.garmelin.tpmobi.vohm_native.models.channel.PageInfo;

public class ChannelApiModel
{
    private String ETag;
    private String Kind;
    private PageInfo PageInfo;
    private ChannelItem[] Items;
}
