// Stand-in for the Titanium SDK (the host program, served by no registry): an event's payload.
package org.appcelerator.kroll;

import java.util.HashMap;

public class KrollDict extends HashMap<String, Object> {
}
