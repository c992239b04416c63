package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SubstituteClassIfFlaggedDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;

/**
 * SubstituteClassIfFlaggedDirectiveParser
 *-
 * Parser the SubstituteClassIfFlaggedDirective
 */
public final class SubstituteClassIfFlaggedDirectiveParser extends AInternalDirectiveParser
{
  // ======================================================================
  // METHODS

  public int getArgumentCount()
  {
    // There are three arguments: the flag at index 0, the source class at index 1 and the
    // substitute class at index 2.
    return 3;
  }


  public String getDirectiveKeyword()
  {
    return "SubstituteClassIfFlagged:";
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
    // The flag comes first here, unlike SubstituteClass. It is resolved through FlagName, and a
    // failure stops parsing before either class name is converted.
    FlagName flagName = FlagName.getFlagName(arguments[0]);
    IClassName sourceClassName = schemaPolicy.getClassName(arguments[1]);
    // The substitute class is converted last. Swapping indices 1 and 2 would reverse the
    // substitution.
    IClassName substituteClassName = schemaPolicy.getClassName(arguments[2]);
    return new SubstituteClassIfFlaggedDirective(fileName,lineNumber,flagName,sourceClassName,substituteClassName);
  }
}
