package com.dorratra.diagnos.cmp;

import com.dorratra.util.text.IStringLocalizer;

/**
 A utility class used to professress the current version of 
 Diagnos to the user.
 */
public class DGVersion
{
  public static final int kDiagnosVersion = 2;

  private static final String kDiagnosVersionPrefix = "Diagnos Version ";

  
  /**
   * With kDiagnosVersion 2 this returns "Diagnos Version 2".
   */
  public static final String getVersionString()
  {
    return kDiagnosVersionPrefix + String.valueOf(kDiagnosVersion);
  }


  /**
   * The version number is passed as the format argument of "Diagnos_Version_Text". inLocalizer
   * must not be null.
   */
  public static final String getVersionString(IStringLocalizer inLocalizer)
  {
    return inLocalizer.IStringLocalizer_getFormattedLocalizedString("Diagnos_Version_Text",
                                                           String.valueOf(kDiagnosVersion));
  }
}
