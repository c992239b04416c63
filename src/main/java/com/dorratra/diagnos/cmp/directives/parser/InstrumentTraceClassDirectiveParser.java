/*
 * Parses an "InstrumentTraceClass:" line into an InstrumentTraceClassDirective built from one
 * class name resolved through the schema policy. This parser extends the internal base and defines
 * no help message of its own.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InstrumentTraceClassDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;

public final class InstrumentTraceClassDirectiveParser extends AInternalDirectiveParser
{

    public int getArgumentCount()
    {
        return 1;
    }

    public String getDirectiveKeyword()
    {
        return "InstrumentTraceClass:";
    }

    public IDirective parseDirective(IClassSchemaPolicy policy, String lineText, String[] arguments, String line, int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException
    {
        // Only arguments[0] is read; a resolution failure in the policy surfaces as
        // ClassFileException.
        IClassName name = policy.getClassName(arguments[0]);
        return new InstrumentTraceClassDirective(line, lineNumber, name);
    }
}
