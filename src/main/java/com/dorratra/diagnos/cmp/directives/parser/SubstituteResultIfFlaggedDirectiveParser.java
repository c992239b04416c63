/*
 * Builds a flagged result-substitution directive from a three-argument line: a flag name, a method
 * name with descriptor, and a proxy method. Both method strings are resolved through the schema
 * policy, the proxy as a fully qualified name with descriptor.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SubstituteResultIfFlaggedDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;

final public class SubstituteResultIfFlaggedDirectiveParser extends AInternalDirectiveParser
{
  public IDirective parseDirective
    (IClassSchemaPolicy policy, String kw, String [] args, String src, int lineNo)
	    throws ClassFileException, DGParserException,
	           InvalidDirectiveException
  {
	FlagName fName = FlagName.getFlagName(args[0]);
    IMethodName nullaryMethod = policy.getMethodNameWithDescriptor(args[1]);
    // Unlike the named-proxy parser, the third argument is resolved into a
    // FullyQualifiedMethodName here instead of being passed on as text.
    FullyQualifiedMethodName proxyMethod =
      policy.getFullyQualifiedMethodNameWithDescriptor(args[2]);
    return new SubstituteResultIfFlaggedDirective
      (src, lineNo, fName, nullaryMethod, proxyMethod);
  }

  public String getDirectiveKeyword() {
    return "SubstituteResultIfFlagged:";
  }

  public int getArgumentCount() {
    return 3;
  }
}
