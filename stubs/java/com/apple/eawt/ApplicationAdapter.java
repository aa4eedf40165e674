// Stand-in for Apple's Java extensions' com.apple.eawt.ApplicationAdapter (host API not available on this machine).
package com.apple.eawt;

/** Application listener whose handlers do nothing until overridden. */
public class ApplicationAdapter {
    public void handleQuit(ApplicationEvent event) {
    }
}
