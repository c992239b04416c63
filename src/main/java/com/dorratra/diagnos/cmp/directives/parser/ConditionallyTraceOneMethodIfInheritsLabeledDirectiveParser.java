/*
 * Turns an eight-argument ConditionallyTraceOneMethodWithLabelIfInherits: directive into a
 * ConditionallyTraceOneMethodIfInheritsLabeledDirective. The inherited count check guarantees
 * eight arguments, so positions are read directly. Class and method names go through the class
 * schema policy, and tracer and flag names through their own lookup methods. The label and tracer
 * data are passed on unchanged as strings.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.ConditionallyTraceOneMethodIfInheritsLabeledDirective;
import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class ConditionallyTraceOneMethodIfInheritsLabeledDirectiveParser extends ASingleDirectiveParser {
    public int getArgumentCount() {
        return 8;
    }
    
    public String getDirectiveKeyword() {
        return "ConditionallyTraceOneMethodWithLabelIfInherits:";
    }
    
    public ILocalizableMessage getHelpMessage(String directiveKeyword) {
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage("Diagnos_Parsing_Class_Method_Tracer_Name_Arguments_Syntax_Key", getDirectiveKeyword()));
    }
    
    /**
     * Same argument layout as the exact-class variant: target class, target method, label, flag,
     * tracer, tracer data, calling class, calling method; only the directive type built at the end
     * differs.
     */
    public IDirective parseDirective(IClassSchemaPolicy classSchemaPolicy, String directiveKeyword, String[] arguments, String sourceUnitName, int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
        IClassName targetClassName = classSchemaPolicy.getClassName(arguments[0]);
        IMethodName targetMethodName = classSchemaPolicy.getMethodName(arguments[1]);
        // Indexes 4 and 5 hold the tracer, read before the label at index 2 to match the
        // constructor's parameter order rather than the argument order.
        TracerName tracerName = TracerName.getTracerName(arguments[4]);
        String tracerData = arguments[5];
        String label = arguments[2];
        FlagName flagName = FlagName.getFlagName(arguments[3]);
        IClassName callingClassName = classSchemaPolicy.getClassName(arguments[6]);
        IMethodName callingMethodName = classSchemaPolicy.getMethodName(arguments[7]);
        return new ConditionallyTraceOneMethodIfInheritsLabeledDirective(sourceUnitName, lineNumber, targetClassName, targetMethodName, tracerName, tracerData, label, flagName, callingClassName, callingMethodName);
    }
}
