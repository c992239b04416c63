/*
 * Builds a static field substitution directive from a three-argument line: the field to replace,
 * the field to use instead, and one slot signature. Both field names are resolved through the
 * schema policy against that shared signature.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SubstituteStaticFieldDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.FullyQualifiedFieldName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.ISlotSignature;

final public class SubstituteStaticFieldDirectiveParser extends AInternalDirectiveParser
{
  public IDirective parseDirective
    (IClassSchemaPolicy policy, String kw, String [] args, String src, int lineNo)
	    throws ClassFileException, DGParserException,
	           InvalidDirectiveException
  {
    // The signature comes last in the line but is resolved first, because both field lookups below
    // need it; the two fields are thus always given the same signature object.
    ISlotSignature sig = policy.getSlotSignature(args[2]);
    FullyQualifiedFieldName toBeSubstituted =
      policy.getFullyQualifiedFieldNameWithDescriptor (args[0], sig);
    FullyQualifiedFieldName substituteWith =
      policy.getFullyQualifiedFieldNameWithDescriptor (args[1], sig);
	return new SubstituteStaticFieldDirective
      (src, lineNo, toBeSubstituted, substituteWith);
  }

  public String getDirectiveKeyword() {
    return "SubstituteStaticField:";
  }

  public int getArgumentCount() {
	return 3;
  }
}
