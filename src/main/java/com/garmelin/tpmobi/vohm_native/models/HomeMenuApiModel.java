/*
 * Models a home menu entry built in one step by its constructor and read through getters. Title
 * and description are kept as primitive ints, and the icon as a nullable Integer.
 */
package com.garmelin.tpmobi.vohm_native.models;

import java.util.UUID;

public class HomeMenuApiModel
{
    private UUID MenuId;
    private int Title;
    private int Description;
    private Integer IconMap;
    private String Tag;

    /**
     * Title and Description are unboxed into int fields, so passing null for either throws a
     * NullPointerException. IconMap stays boxed and may be null.
     */
    public HomeMenuApiModel(UUID uuid, Integer Title, Integer Description, Integer IconMap, String tag)
    {
        this.Description = Description;
        this.Title = Title;
        this.IconMap = IconMap;
        this.MenuId = uuid;
        this.Tag = tag;
    }

    //#region Properties
    public UUID getMenuId()
    {
        return MenuId;
    }

    public int getTitle()
    {
        return Title;
    }

    public int getDescription()
    {
        return Description;
    }

    public Integer getIconMap()
    {
        return IconMap;
    }

    public String getTag()
    {
        return Tag;
    }
    //#endregion
}
