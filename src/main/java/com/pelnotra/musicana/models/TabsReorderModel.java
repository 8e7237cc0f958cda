/*
 * Serializable holder for one tab entry: its name plus home and checked flags.
 */
package com.pelnotra.musicana.models;

import java.io.Serializable;

public class TabsReorderModel implements Serializable {

    private String tabName;
    /**
     * The flags are boxed Booleans, so they may be null; unboxing a null one in a condition throws
     * NullPointerException.
     */
    private Boolean isHome;
    private Boolean isChecked;

    public TabsReorderModel(String tabName, Boolean isHome, Boolean isChecked) {
        this.tabName = tabName;
        this.isHome = isHome;
        this.isChecked = isChecked;
    }

    public Boolean getChecked() {
        return isChecked;
    }

    public Boolean getHome() {
        return isHome;
    }

    public String getTabName() {
        return tabName;
    }

    public void setChecked(Boolean checked) {
        isChecked = checked;
    }

    public void setHome(Boolean home) {
        isHome = home;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }
}
