package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipDynamicInstrumentationPackagePrefixDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IPackagePrefix;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * SkipDynamicInstrumentationPackagePrefixDirectiveParser
 *-
 * Parser for the SkipDynamicInstrumentationPackagePrefixDirective
 *
 */
public final class SkipDynamicInstrumentationPackagePrefixDirectiveParser extends AAliasedDirectiveParser
{
  // Directive keywords....
  private static final String SKIP_DYNAMIC_INSTRUMENTATION_PACKAGE_PREFIX_DIRECTIVE_KEYWORD =
    "SkipDynamicInstrumentationPackagePrefix:";
  /**
   * This is an alias of the package prefix keyword. parseDirective ignores which keyword matched
   * and builds the same directive for either.
   */
  private static final String SKIP_DYNAMIC_INSTRUMENTATION_NAMESPACE_PREFIX_DIRECTIVE_KEYWORD =
    "SkipDynamicInstrumentationNamespacePrefix:";


  // ======================================================================
  // METHODS

  public int getArgumentCount()
  {
    // parseDirective reads only arguments[0]. Keep this count in step with the indices used there.
    return 1;
  }


  public String[] getDirectiveKeywords()
  {
    // A new array is returned on every call, so changes made by a caller do not carry over to
    // later calls.
    return new String[]{ 
        SKIP_DYNAMIC_INSTRUMENTATION_PACKAGE_PREFIX_DIRECTIVE_KEYWORD,
        SKIP_DYNAMIC_INSTRUMENTATION_NAMESPACE_PREFIX_DIRECTIVE_KEYWORD };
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
    return new SkipDynamicInstrumentationPackagePrefixDirective(fileName,lineNumber,packagePrefix);
  }
}
