package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.NoticeFieldAssignmentIfFlaggedDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;

/**
 * NoticeScopedFieldAssignmentIfFlagged: flag, noticing class, scope flag.
 */
public final class NoticeScopedFieldAssignmentIfFlaggedDirectiveParser extends AInternalDirectiveParser
{
  public int getArgumentCount()
  {
    return 3;
  }

  public String getDirectiveKeyword()
  {
    return "NoticeScopedFieldAssignmentIfFlagged:";
  }

  public IDirective parseDirective(IClassSchemaPolicy policy, String directiveKeyword, String[] arguments, String sourceName,
    int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException
  {
    FlagName flag = FlagName.getFlagName(arguments[0]);
    IClassName name = policy.getClassName(arguments[1]);
    return new NoticeFieldAssignmentIfFlaggedDirective(sourceName, lineNumber, flag, name, FlagName.getFlagName(arguments[2]));
  }
}
