package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipStaticMethodsForFlagDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * SkipStaticMethodsForFlagDirectiveParser
 *-
 * Parser for the SkipStaticMethodsForFlagDirective
 *
 */
public final class SkipStaticMethodsForFlagDirectiveParser extends ASingleDirectiveParser
{
  // ======================================================================
  // METHODS

  public int getArgumentCount()
  {
    // There is one argument, a flag, at index 0. No class or package is given.
    return 1;
  }


  public String getDirectiveKeyword()
  {
    // The trailing colon is part of the keyword. The help message repeats this exact string.
    return "SkipStaticMethodsForFlag:";
  }


  public ILocalizableMessage getHelpMessage(String directiveName)
  {
    // directiveName is ignored. The help always names the one keyword from getDirectiveKeyword.
    return new FormattedLocalizableMessage(
        "Diagnos_Parsing_Expected_Syntax_Help_Message",
        new FormattedLocalizableMessage(
            "Diagnos_Parsing_Flag_Argument_Syntax_Key",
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
    // Only FlagName is used here. The schema policy parameter plays no part in this directive.
    FlagName flagName = FlagName.getFlagName(arguments[0]);
    return new SkipStaticMethodsForFlagDirective(fileName,lineNumber,flagName);
  }
}
