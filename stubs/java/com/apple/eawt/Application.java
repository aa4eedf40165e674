// Stand-in for Apple's Java extensions' com.apple.eawt.Application (host API not available on this machine).
package com.apple.eawt;

public class Application {
    public static Application getApplication() {
        throw new UnsupportedOperationException();
    }

    public void addApplicationListener(ApplicationAdapter listener) {
        throw new UnsupportedOperationException();
    }
}
