/*
 * Declares an empty class with no members, referenced by both channel response models.
 */
package com.garmelin.tpmobi.vohm_native.models.channel;

public class PageInfo
{
}
