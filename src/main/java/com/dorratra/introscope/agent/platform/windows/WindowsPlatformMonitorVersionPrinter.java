package com.dorratra.introscope.agent.platform.windows;

import com.dorratra.introscope.agent.platform.APlatformMonitorVersionPrinter;

final public class WindowsPlatformMonitorVersionPrinter extends APlatformMonitorVersionPrinter {
  /**
   * Public console entry point. Prints the version banner of the Windows
   * platform monitor.
   */
  public static void main(String[] args) {
    WindowsPlatformMonitorVersionPrinter printer = new WindowsPlatformMonitorVersionPrinter();
    printer.printBanner();
  }

  /**
   * Private, so instances are only created by main, which prints the banner once.
   */
  private WindowsPlatformMonitorVersionPrinter() {
    super("Agent_Platform_Monitor_Windows");
  }

}
