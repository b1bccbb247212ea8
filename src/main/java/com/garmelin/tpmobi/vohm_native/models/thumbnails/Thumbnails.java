/*
 * Declares an empty class with no members, referenced by VideoSnippet's thumbnails field.
 */
package com.garmelin.tpmobi.vohm_native.models.thumbnails;

public class Thumbnails
{
}
