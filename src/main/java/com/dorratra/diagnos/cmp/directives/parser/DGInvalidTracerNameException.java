package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.util.text.FormattedLocalizableMessage;

/**
 * Thrown anywhere that an invalid tracer name is encountered.
 */
public class DGInvalidTracerNameException extends DGParserException
{
  private static final long serialVersionUID = 1L;

  private static final String kInvalidTracerName = "Invalid tracer name: ";

  public DGInvalidTracerNameException(String tracerName)
  {
    super(kInvalidTracerName + tracerName, new FormattedLocalizableMessage("Diagnos_Parsing_Invalid_Tracer_Name_Key", tracerName, false));
  }
}
