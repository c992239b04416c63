package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipNamespacePrefixForFlagDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IPackagePrefix;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * SkipNamespacePrefixForFlagDirectiveParser
 *-
 * Parser for the SkipNamespacePrefixForFlagDirective
 *
 */
public final class SkipNamespacePrefixForFlagDirectiveParser extends ASingleDirectiveParser
{
  // ======================================================================
  // METHODS

  public int getArgumentCount()
  {
    // There are two arguments: the prefix at index 0 and the flag at index 1. Keep this count
    // matched to the indices read in parseDirective.
    return 2;
  }


  public String getDirectiveKeyword()
  {
    // This is a single keyword with no package spelling alongside it.
    return "SkipNamespacePrefixForFlag:";
  }


  public ILocalizableMessage getHelpMessage(String directiveName)
  {
    // Unlike most single-keyword parsers, this help uses the passed directiveName rather than
    // getDirectiveKeyword.
    return new FormattedLocalizableMessage(
        "Diagnos_Parsing_Expected_Syntax_Help_Message",
        new FormattedLocalizableMessage(
            "Diagnos_Parsing_PackagePrefix_Flag_Arguments_Syntax_Key",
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
    // The prefix is converted first. If it throws, the flag is never resolved and no directive is
    // built.
    IPackagePrefix packagePrefix = schemaPolicy.getPackagePrefix(arguments[0]);
    // The flag is resolved through FlagName, independently of the schema policy.
    FlagName flagName = FlagName.getFlagName(arguments[1]);
    return new SkipNamespacePrefixForFlagDirective(fileName,lineNumber,packagePrefix,flagName);
  }
}
