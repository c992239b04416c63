package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Parses the directives of one or more keywords.
 */
public interface ISingleDirectiveParser
{
  public String[] ISingleDirectiveParser_getDirectiveKeywords();

  public boolean ISingleDirectiveParser_hasHelpMessage();

  public ILocalizableMessage ISingleDirectiveParser_getHelpMessage(String directiveKeyword);

  public IDirective ISingleDirectiveParser_parseDirective(IClassSchemaPolicy classSchemaPolicy, String directiveKeyword, String[] arguments,
    String sourceUnitName, int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException;
}
