/*
 * Flagged form of static method substitution: the three arguments are a flag name, the method to
 * replace and the method to call instead. The flag goes through FlagName and both methods through
 * the schema policy as fully qualified names with descriptors.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SubstituteStaticMethodIfFlaggedDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IClassSchemaPolicy;

final public class SubstituteStaticMethodIfFlaggedDirectiveParser extends AInternalDirectiveParser
{
  public IDirective parseDirective
    (IClassSchemaPolicy policy, String kw, String [] args, String src, int lineNo)
	    throws ClassFileException, DGParserException,
	           InvalidDirectiveException
  {
    // Arguments are converted in line order, so if more than one lookup throws, the exception from
    // the earliest argument is the one that surfaces.
    FlagName fName = FlagName.getFlagName(args[0]);
    FullyQualifiedMethodName toBeSubstituted =
      policy.getFullyQualifiedMethodNameWithDescriptor(args[1]);
    FullyQualifiedMethodName substituteWith =
      policy.getFullyQualifiedMethodNameWithDescriptor(args[2]);
	return new SubstituteStaticMethodIfFlaggedDirective
      (src, lineNo, fName, toBeSubstituted, substituteWith);
  }

  public String getDirectiveKeyword() {
    return "SubstituteStaticMethodIfFlagged:";
  }

  public int getArgumentCount() {
    return 3;
  }
}
