/*
 * Groups a driver's ParseObject, its settings ParseObject and two flags, near and home, into one
 * value. References are stored exactly as passed. Anything left unset reads as null or false.
 */
package com.dorvibex.cleanit.helper;

import com.parse.ParseObject;

public class DriverStructure {
    private ParseObject driverObject;
    private boolean isNear;
    private boolean isHome;
    private ParseObject settingObject;

    public ParseObject getDriverObject() {
        return driverObject;
    }

    public void setDriverObject(ParseObject driverObject) {
        this.driverObject = driverObject;
    }

    public boolean isHome() {
        return isHome;
    }

    public void setIsHome(boolean isHome) {
        this.isHome = isHome;
    }

    public boolean isNear() {
        return isNear;
    }

    public void setIsNear(boolean isNear) {
        this.isNear = isNear;
    }

    public ParseObject getSettingObject() {
        return settingObject;
    }

    public void setSettingObject(ParseObject settingObject) {
        this.settingObject = settingObject;
    }
}
