// Stand-in for the Titanium SDK (the host program, served by no registry): converts the values
// that the app's script passes.
package org.appcelerator.titanium.util;

public final class TiConvert {

    private TiConvert() {
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && Boolean.parseBoolean(value.toString());
    }

    public static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.parseInt(value.toString());
    }
}
