package com.dorratra.diagnos.cmp;

import com.dorratra.diagnos.cmp.classfile.DGClassException;
import com.dorratra.util.text.FormattedLocalizableMessage;

/**
 * Carries the resolution option chosen for a failed compilation: COPY, SKIP, STOP or UNKNOWN. The
 * message and the localizable key both follow that option.
 */
public class DGCompilationFailedException extends DGClassException
{
  private static final long serialVersionUID = -1015919444436321622L;
  
  public static final int UNKNOWN = 0;

  /**
   * copyFile reads these options: COPY and SKIP let the copy return normally, and STOP is
   * rethrown.
   */
  public static final int COPY = 10;
  public static final int SKIP = 11;
  public static final int STOP = 12;

  private static final String kCompilationFailedMessagePrefix = "Compilation failed.  ";

  private static final String kCopyOptionString = "Copying failed element.";
  private static final String kSkipOptionString = "Skipping failed element.";
  private static final String kStopOptionString = "Stopping compilation.";
  private static final String kUnknownOptionString = "";

  /**
   Constructor for a new DGCompilationFailedException
   * @param inOption the passed in int
   */
  public DGCompilationFailedException(int inOption)
  {
    // Any value other than COPY, SKIP or STOP gets the unknown option text and key.
    super(kCompilationFailedMessagePrefix + localOptionString(inOption),
          new FormattedLocalizableMessage("Diagnos_Exception_Compilation_Failed",
                                          localizableOptionStringKey(inOption),
                                          true));

    // fOption is already UNKNOWN here, so an unrecognised inOption leaves it UNKNOWN.
    setOption(inOption);
  }


  private static String localOptionString(int inOption)
  {
    switch (inOption)
    {
      case COPY:
        return kCopyOptionString;
      case SKIP:
        return kSkipOptionString;
      case STOP:
        return kStopOptionString;
      default:
        return kUnknownOptionString;
    }
  }


  private static String localizableOptionStringKey(int inOption)
  {
    switch (inOption)
    {
      case COPY:
        return "Diagnos_Exception_Compilation_Failed_Copy_Option";
      case SKIP:
        return "Diagnos_Exception_Compilation_Failed_Skip_Option";
      case STOP:
        return "Diagnos_Exception_Compilation_Failed_Stop_Option";
      default:
        return "Diagnos_Exception_Compilation_Failed_Unknown_Option";
    }
  }


  /**
   Sets the option to be chosen when describing options to the 
   user that they may use to resolve this exception.
   * @param inOption the passed in int
   * @see #getOption()
   */
  public void setOption(int inOption)
  {
    // Values outside the four constants are ignored, and the previous option is kept.
    if (inOption == UNKNOWN || 
        inOption == COPY ||
        inOption == SKIP ||
        inOption == STOP)

      fOption = inOption;
  }

  /**
   Gets the option as set by the setOption() accessor.
   * @return int
   * @see #setOption(int)
   */
  public int getOption()
  {
    return fOption;
  }


  private int fOption = UNKNOWN;
}
