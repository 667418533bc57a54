// Stand-in for the Titanium SDK (the host program, served by no registry): a module is created by
// the app's script, so its runtime runs from then on.
package org.appcelerator.kroll;

public class KrollModule extends KrollProxy {

    public KrollModule() {
        KrollRuntime.started();
    }
}
