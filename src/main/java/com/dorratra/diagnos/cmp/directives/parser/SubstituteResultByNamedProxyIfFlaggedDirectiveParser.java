/*
 * Builds a flagged result-substitution directive from one directive line whose proxy is given by
 * name. The flag comes through FlagName and the method through the schema policy, while the proxy
 * name in the third argument is handed over as raw text, unresolved.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SubstituteResultByNamedProxyIfFlaggedDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;

final public class SubstituteResultByNamedProxyIfFlaggedDirectiveParser extends AInternalDirectiveParser
{
  public IDirective parseDirective
    (IClassSchemaPolicy policy, String kw, String [] args, String src, int lineNo)
	    throws ClassFileException, DGParserException,
	           InvalidDirectiveException
  {
	// args needs at least three entries; with fewer, indexing throws
	// ArrayIndexOutOfBoundsException before any directive is built.
	FlagName fName = FlagName.getFlagName(args[0]);
    IMethodName nullaryMethod = policy.getMethodNameWithDescriptor(args[1]);
	return new SubstituteResultByNamedProxyIfFlaggedDirective
    (src, lineNo, fName, nullaryMethod, args[2]);
  }

  public String getDirectiveKeyword() {
    return "SubstituteResultByNamedProxyIfFlagged:";
  }

  public int getArgumentCount() {
	return 3;
  }
}
