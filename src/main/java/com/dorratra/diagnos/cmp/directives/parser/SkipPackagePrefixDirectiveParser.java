package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipPackagePrefixDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IPackagePrefix;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * SkipPackagePrefixDirectiveParser
 *-
 * Parser for the SkipPackagePrefixDirective
 *
 */
public final class SkipPackagePrefixDirectiveParser extends AAliasedDirectiveParser
{
  // ======================================================================
  // CONSTANTS
  // Directive keywords....
  private static final String SKIP_PACKAGE_PREFIX_DIRECTIVE_KEYWORD =
    "SkipPackagePrefix:";
  private static final String SKIP_NAMESPACE_PREFIX_DIRECTIVE_KEYWORD =
    "SkipNamespacePrefix:";


  // ======================================================================
  // METHODS

  public int getArgumentCount()
  {
    // parseDirective reads only arguments[0]. Keep this count in step with the indices used there.
    return 1;
  }


  public String[] getDirectiveKeywords()
  {
    // Both spellings yield the same directive, since directiveKeyword is never consulted. A new
    // array is returned on each call, so a caller cannot change the stored keywords.
    return new String[]{ SKIP_PACKAGE_PREFIX_DIRECTIVE_KEYWORD,
        SKIP_NAMESPACE_PREFIX_DIRECTIVE_KEYWORD };
  }


  public ILocalizableMessage getHelpMessage(String directiveName)
  {
    // The help uses the name passed in, so it shows whichever alias the caller supplies.
    return new FormattedLocalizableMessage(
        "Diagnos_Parsing_Expected_Syntax_Help_Message",
        new FormattedLocalizableMessage(
            "Diagnos_Parsing_PackagePrefix_Argument_Syntax_Key",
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
    // The prefix is built by the schema policy. A failure here stops parsing before any directive
    // exists.
    IPackagePrefix packagePrefix = schemaPolicy.getPackagePrefix(arguments[0]);
    return new SkipPackagePrefixDirective(fileName,lineNumber,packagePrefix);
  }
}
