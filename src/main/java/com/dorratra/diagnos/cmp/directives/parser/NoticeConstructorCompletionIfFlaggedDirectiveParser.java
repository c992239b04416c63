/*
 * Parses a "NoticeConstructorCompletionIfFlagged:" line into a directive pairing a flag with a
 * method. The flag argument goes through FlagName. The method argument must include a descriptor
 * and is resolved by the class schema policy into a FullyQualifiedMethodName.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.NoticeConstructorCompletionIfFlaggedDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IClassSchemaPolicy;

public final class NoticeConstructorCompletionIfFlaggedDirectiveParser extends AInternalDirectiveParser {

    public int getArgumentCount()
    {
        return 2;
    }

    public String getDirectiveKeyword()
    {
        return "NoticeConstructorCompletionIfFlagged:";
    }

    public IDirective parseDirective(IClassSchemaPolicy policy, String lineText, String[] arguments, String line, int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException
    {
        FlagName flag = FlagName.getFlagName(arguments[0]);
        // The second argument is resolved with getFullyQualifiedMethodNameWithDescriptor, so it is
        // expected to carry a method descriptor along with the name. If the policy cannot resolve
        // it, its ClassFileException propagates.
        FullyQualifiedMethodName method = policy.getFullyQualifiedMethodNameWithDescriptor(arguments[1]);
        return new NoticeConstructorCompletionIfFlaggedDirective(line, lineNumber, flag, method);
    }


}
