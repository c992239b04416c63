package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SubstituteClassDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;

/**
 * SubstituteClassDirectiveParser
 *-
 * Parser the SubstituteClassDirective
 *
 */
public final class SubstituteClassDirectiveParser extends AInternalDirectiveParser
{
  // ======================================================================
  // METHODS

  public int getArgumentCount()
  {
    // There are two arguments: the source class at index 0 and the substitute at index 1. Swapping
    // them reverses the substitution.
    return 2;
  }


  public String getDirectiveKeyword()
  {
    return "SubstituteClass:";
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
    // Both names go through the same schema policy call. The source is converted first, so a bad
    // source name stops parsing before the substitute is read.
    IClassName sourceClassName = schemaPolicy.getClassName(arguments[0]);
    IClassName substituteClassName = schemaPolicy.getClassName(arguments[1]);
    return new SubstituteClassDirective(fileName,lineNumber,sourceClassName,substituteClassName);
  }
}
