/*
 * Plain data holder with five public String fields, no methods and no checks; any field left unset
 * stays null.
 */
package com.nordetia.soulshards.updater.api.model;

public class Release {
    public String name;
    public String downloadUrl;
    public String releaseType;
    public String gameVersion;
    public String md5;
}
