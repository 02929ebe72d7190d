/*
 * Holds a titled list of argument strings plus a writeTable flag, which the constructor sets from
 * a "#PT#" title prefix; getArguments hands out the live list, so callers fill it in place.
 */
package com.selnelor.fastboot.model;

import java.util.ArrayList;

public class BootArgsList
{
    private String title;
    private ArrayList<String> arguments;
    private boolean writeTable;

    public BootArgsList(String title)
    {
        // For example "#PT#boot" gives writeTable true and title "boot", since substring(4) drops
        // the four-character marker; a null title throws NullPointerException here.
        if (title.startsWith("#PT#")) {
            writeTable = true;
            this.title = title.substring(4);
        } else {
            writeTable = false;
            this.title = title;
        }

        arguments = new ArrayList<String>();
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public ArrayList<String> getArguments()
    {
        return arguments;
    }

    public boolean isWriteTable()
    {
        return writeTable;
    }

    public void setWriteTable(boolean writeTable) { this.writeTable = writeTable;}
}
