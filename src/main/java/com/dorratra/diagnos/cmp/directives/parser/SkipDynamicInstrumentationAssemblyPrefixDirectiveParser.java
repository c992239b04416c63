package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipDynamicInstrumentationAssemblyPrefixDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IContainerPrefix;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * SkipDynamicInstrumentationAssemblyPrefixDirectiveParser
 *-
 * Parser for the SkipDynamicInstrumentationAssemblyPrefixDirective
 *
 */
public final class SkipDynamicInstrumentationAssemblyPrefixDirectiveParser extends ASingleDirectiveParser
{
  // ======================================================================
  // METHODS

  public int getArgumentCount()
  {
    // parseDirective reads only arguments[0]. Keep this count in step with the indices used there.
    return 1;
  }


  public String getDirectiveKeyword()
  {
    // The trailing colon is part of the keyword. The help message repeats this exact string.
    return "SkipDynamicInstrumentationAssemblyPrefix:";
  }


  /**
   * directiveName is ignored. The help always names the one keyword from getDirectiveKeyword.
   */
  public ILocalizableMessage getHelpMessage(String directiveName)
  {
    return new FormattedLocalizableMessage(
        "Diagnos_Parsing_Expected_Syntax_Help_Message",
        new FormattedLocalizableMessage(
            "Diagnos_Parsing_AssemblyPrefix_Argument_Syntax_Key",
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
    // The raw argument is turned into a prefix by the schema policy. If that call throws, parsing
    // stops here and no directive is built.
    IContainerPrefix assemblyPrefix = schemaPolicy.getContainerPrefix(arguments[0]);
    return new SkipDynamicInstrumentationAssemblyPrefixDirective(fileName,lineNumber,assemblyPrefix);
  }
}
