/*
 * Sets which class the compiler settings use as the instrumentation trace class. The constructor
 * only records the class name, and applyToSettings hands it to the settings builder unchanged.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * Directive that can be used to set the instrumentation trace class.
 */
public final class InstrumentTraceClassDirective extends ADirective {

    // ///////////////////////////////////////////////////////////////////////////
    // Immutable State
    // ///////////////////////////////////////////////////////////////////////////
    private final IClassName        fClassName;
    
    // ///////////////////////////////////////////////////////////////////////////
    // Construction
    // ///////////////////////////////////////////////////////////////////////////
    public InstrumentTraceClassDirective(  String               source, 
                                           int                  lineNumber,
                                           IClassName           className) {
        super(source, lineNumber);
        fClassName          = className;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Accessors
    // ///////////////////////////////////////////////////////////////////////////
    private IClassName          getClassName                           () { return fClassName;                           }

    @Override
    protected void
    applyToSettings (   CompilerSettingsBuilder     builder) {
        // The name is passed as given. Nothing here rejects a null name or a trace class already
        // set by an earlier directive, so the outcome of several such directives depends on the
        // builder.
        builder.setInstrumentationTraceClass(getClassName());
    }

}
