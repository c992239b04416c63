/*
 * Flagged form of static field substitution: the arguments are a flag name, the field to replace,
 * its replacement and a slot signature, in that order. Both field names are resolved through the
 * schema policy with that one signature.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SubstituteStaticFieldIfFlaggedDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.FullyQualifiedFieldName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.ISlotSignature;

final public class SubstituteStaticFieldIfFlaggedDirectiveParser extends AInternalDirectiveParser
{
  public IDirective parseDirective
    (IClassSchemaPolicy policy, String kw, String [] args, String src, int lineNo)
	    throws ClassFileException, DGParserException,
	           InvalidDirectiveException
  {
    FlagName fName = FlagName.getFlagName(args[0]);
    // The signature is the fourth argument and is read before the fields because both lookups need
    // it; for arguments F, A, B, S, fields A and B are both resolved with S.
    ISlotSignature sig = policy.getSlotSignature(args[3]);
    FullyQualifiedFieldName toBeSubstituted =
      policy.getFullyQualifiedFieldNameWithDescriptor (args[1], sig);
    FullyQualifiedFieldName substituteWith =
      policy.getFullyQualifiedFieldNameWithDescriptor (args[2], sig);
	return new SubstituteStaticFieldIfFlaggedDirective
      (src, lineNo, fName, toBeSubstituted, substituteWith);
  }

  public String getDirectiveKeyword() {
    return "SubstituteStaticFieldIfFlagged:";
  }

  public int getArgumentCount() {
	return 4;
  }
}
