package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipMethodForClassDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * SkipMethodForClassDirectiveParser
 *-
 * Parser for the SkipMethodForClassDirective
 *
 */
public final class SkipMethodForClassDirectiveParser extends ASingleDirectiveParser
{
  // ======================================================================
  // METHODS

  public int getArgumentCount()
  {
    // There are two arguments: the class name at index 0 and the method name at index 1. Both are
    // read in parseDirective.
    return 2;
  }


  public String getDirectiveKeyword()
  {
    // The trailing colon is part of the keyword. The help message repeats this exact string.
    return "SkipMethodForClass:";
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
    // The class is converted first. If it throws, the method argument is never examined.
    IClassName className = schemaPolicy.getClassName(arguments[0]);
    // The method name also goes through the schema policy, so both arguments follow the same
    // naming rules.
    IMethodName methodName = schemaPolicy.getMethodName(arguments[1]);
    return new SkipMethodForClassDirective(fileName,lineNumber,className,methodName);
  }
}
