// Stand-in for Apple's Java extensions' com.apple.eawt.ApplicationEvent (host API not available on this machine).
package com.apple.eawt;

import java.util.EventObject;

public class ApplicationEvent extends EventObject {
    public ApplicationEvent(Object source) {
        super(source);
    }
}
