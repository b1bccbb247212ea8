/*
 * Models a presenter with an id, name, icon string and contribution count. The fields are public
 * and also have getters.
 */
package com.garmelin.tpmobi.vohm_native.models;

import java.util.UUID;

public class PresenterApiModel
{
    public UUID PresenterId;
    public String Name;
    public String IconMap;
    public int Contributions;

    //#region Getters
    public UUID getPresenterId()
    {
        return PresenterId;
    }

    public String getName()
    {
        return Name;
    }

    public String getIconMap()
    {
        return IconMap;
    }

    public int getContributions()
    {
        return Contributions;
    }
    //#endregion
}
