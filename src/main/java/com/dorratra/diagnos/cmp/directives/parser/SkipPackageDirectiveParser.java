package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipPackageDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IPackageName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * SkipPackageDirectiveParser
 *-
 * Parser for the SkipPackageDirective
 *
 */
public final class SkipPackageDirectiveParser extends AAliasedDirectiveParser
{
  // ======================================================================
  // METHODS

  public int getArgumentCount()
  {
    // parseDirective reads only arguments[0]. Keep this count in step with the indices used there.
    return 1;
  }


  public String[] getDirectiveKeywords()
  {
    // Both spellings yield the same directive, because directiveKeyword is not consulted in
    // parseDirective. A new array is made on every call.
    return new String[]{"SkipPackage:", "SkipNamespace:" };
  }


  public ILocalizableMessage getHelpMessage(String directiveName)
  {
    // The help uses the name passed in, so it shows whichever alias the caller supplies.
    return new FormattedLocalizableMessage(
        "Diagnos_Parsing_Expected_Syntax_Help_Message",
        new FormattedLocalizableMessage(
            "Diagnos_Parsing_Package_Argument_Syntax_Key",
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
    // The package name comes from the schema policy. If that call throws, no directive is created.
    IPackageName packageName = schemaPolicy.getPackageName(arguments[0]);
    return new SkipPackageDirective(fileName,lineNumber,packageName);
  }
}
