/*
 * Command-line entry point: main builds the printer with the HP-UX monitor key and prints its
 * banner through the inherited printBanner method.
 */
package com.dorratra.introscope.agent.platform.hpux;

import com.dorratra.introscope.agent.platform.APlatformMonitorVersionPrinter;

public final class HPUXPlatformMonitorVersionPrinter extends
  APlatformMonitorVersionPrinter {
 public static void main(String[] args) {
  HPUXPlatformMonitorVersionPrinter vp = new HPUXPlatformMonitorVersionPrinter();

  vp.printBanner();
 }

 private HPUXPlatformMonitorVersionPrinter() {
  super("Agent_Platform_Monitor_HPUX");
 }
}
