/*
 * Parses a "NoticeFieldAssignmentIfFlagged:" line into a directive holding a flag and a class
 * name. This is an internal parser with no help message of its own.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.NoticeFieldAssignmentIfFlaggedDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;

public final class NoticeFieldAssignmentIfFlaggedDirectiveParser extends AInternalDirectiveParser {

    public int getArgumentCount()
    {
        return 2;
    }

    public String getDirectiveKeyword()
    {
        return "NoticeFieldAssignmentIfFlagged:";
    }

    public IDirective parseDirective(IClassSchemaPolicy policy, String lineText, String[] arguments, String line, int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException
    {
        FlagName flag = FlagName.getFlagName(arguments[0]);
        // Here the flag comes first and the class second, the reverse of the Identify parsers. The
        // class string is resolved through the policy.
        IClassName name = policy.getClassName(arguments[1]);
        return new NoticeFieldAssignmentIfFlaggedDirective(line, lineNumber, flag, name);
    }

    
}
