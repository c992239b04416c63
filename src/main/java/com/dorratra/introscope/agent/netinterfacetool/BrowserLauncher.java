/*
 * Asks the AWT Desktop API to show a URL in the default browser, reporting success as a boolean
 * instead of throwing for the common failures.
 */
package com.dorratra.introscope.agent.netinterfacetool;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens a page in the platform's default web browser.
 */
public class BrowserLauncher {
    /**
     * @return whether a browser was started; false where there is no desktop (no display, as on a
     *         server) or no browser to start
     */
    public static boolean openURL(String url) {
        // Checked first because Desktop.getDesktop throws when the desktop is not supported.
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            return false;
        try {
            // A malformed URL or a failed browser launch ends as false.
            Desktop.getDesktop().browse(new URI(url));
            return true;
        } catch (IOException | URISyntaxException e) {
            return false;
        }
    }
}
