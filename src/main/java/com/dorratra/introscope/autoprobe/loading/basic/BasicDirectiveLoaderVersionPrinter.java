package com.dorratra.introscope.autoprobe.loading.basic;

import com.dorratra.introscope.etc.AIntroscopeVersionPrinter;

/**
 *  Prints the version of the basic directive loader
 */
public class BasicDirectiveLoaderVersionPrinter extends AIntroscopeVersionPrinter {
  /**
   *  Creates a basic directive loader version printer
   */
  public BasicDirectiveLoaderVersionPrinter(){
    // This class's own class loader is passed along with the bundle name and the two message keys.
    super(
      new String[] {
        "com.dorratra.introscope.autoprobe.loading.properties.DirectiveLoadingStrings"
      },
      BasicDirectiveLoaderVersionPrinter.class.getClassLoader(),
      "Basic_Loader_Extension_Name",
      "Basic_Loader_Extension_Short_Name"
    );
  }

  /**
   *  The starting point for this printer.  You should not call it - rather,
   *  use it directly in the command line java xyzPrinter.
   */
  public static void main(String[] args){
    BasicDirectiveLoaderVersionPrinter p;
    p = new BasicDirectiveLoaderVersionPrinter();
    // Command-line arguments are ignored. Running this only prints the banner.
    p.printBanner();
  }
}
