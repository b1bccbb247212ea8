/*
 * Keeps a numeric code and a response string; only the response has a getter.
 */
package com.garmelin.tpmobi.vohm_native.models;

public class MessageResponseModel
{
    private int Code;
    private String Response;

    //#region Getters
    public String getResponse()
    {
        return Response;
    }
    //#endregion
}
