package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * A directive line that cannot be parsed. DirectiveParser rethrows it with the file and line.
 */
public class DGParserException extends ALocalizableException
{
  private static final long serialVersionUID = 1L;

  public DGParserException(String message, ILocalizableMessage localizableMessage)
  {
    super(message, localizableMessage);
  }

  public DGParserException(String message, ILocalizableMessage localizableMessage, Throwable cause)
  {
    super(message, localizableMessage);
    initCause(cause);
  }
}
