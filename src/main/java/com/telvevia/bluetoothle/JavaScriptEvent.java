/*
 * Holds an event name and its payload dictionary until the module fires it.
 */
package com.telvevia.bluetoothle;

import org.appcelerator.kroll.KrollDict;

public class JavaScriptEvent {
    public String name;
    public KrollDict object;

    public JavaScriptEvent(String name, KrollDict object) {
        this.name = name;
        this.object = object;
    }
}
