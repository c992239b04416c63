package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipMethodForFlagDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * SkipMethodForFlagDirectiveParser
 *-
 * Parser for the SkipMethodForFlagDirective
 *
 */
public final class SkipMethodForFlagDirectiveParser extends ASingleDirectiveParser
{
  // ======================================================================
  // METHODS

  public int getArgumentCount()
  {
    // There are two arguments, and the flag comes first here: flag at index 0, method at index 1.
    // This is the reverse of the class-and-flag directives.
    return 2;
  }


  public String getDirectiveKeyword()
  {
    // The trailing colon is part of the keyword. The help message repeats this exact string.
    return "SkipMethodForFlag:";
  }


  public ILocalizableMessage getHelpMessage(String directiveName)
  {
    return new FormattedLocalizableMessage(
        "Diagnos_Parsing_Expected_Syntax_Help_Message",
        new FormattedLocalizableMessage(
            "Diagnos_Parsing_Class_Argument_Syntax_Key",
            getDirectiveKeyword()));
  }


  /**
   * Implemented by sub-classes to parser a new directive
   * @param schemaPolicy The schema policy to be used for type creation
   * @param directiveKeyword The directive name that is being parsed
   * @param arguments  The directive arguments
   * @param fileName The name of the file being parser
   * @param lineNumber The line number being parsed
   * @return The new directive
   */
  public IDirective parseDirective(IClassSchemaPolicy schemaPolicy, String directiveKeyword, String[] arguments,
      String fileName, int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException
  {
    // The flag is resolved before the method. A bad flag stops parsing before the method name is
    // converted.
    FlagName flagName = FlagName.getFlagName(arguments[0]);
    // Only the method name goes through the schema policy. The flag is handled by FlagName.
    IMethodName methodName = schemaPolicy.getMethodName(arguments[1]);
    return new SkipMethodForFlagDirective(fileName,lineNumber,flagName,methodName);
  }
}
