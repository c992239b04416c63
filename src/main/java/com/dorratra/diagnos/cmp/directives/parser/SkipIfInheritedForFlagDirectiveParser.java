package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipIfInheritedForFlagDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * SkipIfInheritedForFlagDirectiveParser
 *-
 * Parser for the SkipIfInheritedForFlagDirective
 *
 */
public final class SkipIfInheritedForFlagDirectiveParser extends ASingleDirectiveParser
{
  // ======================================================================
  // METHODS

  public int getArgumentCount()
  {
    // There are two arguments: the class name is at index 0 and the flag at index 1. Keep this
    // count matched to the indices read in parseDirective.
    return 2;
  }


  public String getDirectiveKeyword()
  {
    return "SkipIfInheritedForFlag:";
  }


  public ILocalizableMessage getHelpMessage(String directiveName)
  {
    // directiveName is ignored. The help always names the one keyword from getDirectiveKeyword.
    return new FormattedLocalizableMessage(
        "Diagnos_Parsing_Expected_Syntax_Help_Message",
        new FormattedLocalizableMessage(
            "Diagnos_Parsing_Class_Flag_Arguments_Syntax_Key",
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
    // The class is converted before the flag. When both arguments are bad, the class failure is
    // the one raised.
    IClassName superClassName = schemaPolicy.getClassName(arguments[0]);
    // The flag is resolved through FlagName, not the schema policy, so schema rules do not shape
    // it.
    FlagName flagName = FlagName.getFlagName(arguments[1]);
    return new SkipIfInheritedForFlagDirective(fileName,lineNumber,superClassName,flagName);
  }
}
