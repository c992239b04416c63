package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipPackageForFlagDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IPackageName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * SkipPackageForFlagDirectiveParser
 *-
 * Parser for the SkipPackageForFlagDirective
 *
 */
public final class SkipPackageForFlagDirectiveParser extends AAliasedDirectiveParser
{
  // ======================================================================
  // METHODS

  public int getArgumentCount()
  {
    // There are two arguments: the package at index 0 and the flag at index 1. Keep this count in
    // step with parseDirective.
    return 2;
  }


  public String[] getDirectiveKeywords()
  {
    // Both aliases build the same directive. A fresh array is returned on each call.
    return new String[]{"SkipPackageForFlag:", "SkipNamespaceForFlag:" };
  }


  public ILocalizableMessage getHelpMessage(String directiveName)
  {
    // The help uses the name passed in, so it shows whichever alias the caller supplies.
    return new FormattedLocalizableMessage(
        "Diagnos_Parsing_Expected_Syntax_Help_Message",
        new FormattedLocalizableMessage(
            "Diagnos_Parsing_Package_Flag_Arguments_Syntax_Key",
            directiveName));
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
    // The package is converted before the flag. When both are bad, the package failure is
    // reported.
    IPackageName packageName = schemaPolicy.getPackageName(arguments[0]);
    // The flag is resolved through FlagName, not the schema policy.
    FlagName flagName = FlagName.getFlagName(arguments[1]);
    return new SkipPackageForFlagDirective(fileName,lineNumber,packageName,flagName);
  }
}
