/*
 * Builds a static method substitution directive from a two-argument line naming the method to
 * replace and the method to call instead. Both are resolved through the schema policy as fully
 * qualified method names with descriptors.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SubstituteStaticMethodDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IClassSchemaPolicy;

final public class SubstituteStaticMethodDirectiveParser extends AInternalDirectiveParser
{
  public IDirective parseDirective
    (IClassSchemaPolicy policy, String kw, String [] args, String src, int lineNo)
	    throws ClassFileException, DGParserException,
	           InvalidDirectiveException
  {
    // The first argument is the method replaced and the second its substitute; swapping them in
    // the line reverses the substitution.
    FullyQualifiedMethodName toBeSubstituted =
	      policy.getFullyQualifiedMethodNameWithDescriptor(args[0]);
	FullyQualifiedMethodName substituteWith =
	      policy.getFullyQualifiedMethodNameWithDescriptor(args[1]);
    return new SubstituteStaticMethodDirective
      (src, lineNo, toBeSubstituted, substituteWith);
  }

  public String getDirectiveKeyword() {
    return "SubstituteStaticMethod:";
  }

  public int getArgumentCount() {
    return 2;
  }
}
