/*
 * Registers one bootstrap class as instrumentable through the settings builder's filter builder.
 * The constructor stores the class name and a premain choice. applyToSettings uses that boolean to
 * pick one of two filter lists, premain or postmain.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * Directive that can be used to ensure that a bootstrap class is instrumented.
 */
public final class InstrumentBootstrapClassDirective extends ADirective {

    // ///////////////////////////////////////////////////////////////////////////
    // Immutable State
    // ///////////////////////////////////////////////////////////////////////////
    private final IClassName        fClassName;
    /**
     * True sends the class to the premain list and false to the postmain list, so a class wanted
     * in both needs two directives.
     */
    private final boolean           fInstrumentPremain;
    
    // ///////////////////////////////////////////////////////////////////////////
    // Construction
    // ///////////////////////////////////////////////////////////////////////////
    public InstrumentBootstrapClassDirective(  String               source, 
                                               int                  lineNumber,
                                               IClassName           className,
                                               boolean              instrumentPremain) {
        super(source, lineNumber);

        fClassName          = className;
        fInstrumentPremain  = instrumentPremain;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Accessors
    // ///////////////////////////////////////////////////////////////////////////
    private IClassName          getClassName                           () { return fClassName;                           }

    protected void
    applyToSettings (   CompilerSettingsBuilder     builder) {
        // Exactly one of the two filter calls runs per application, with the same class name
        // either way.
        if (fInstrumentPremain) {
            builder.getFilterBuilder().addInstrumentableBootstrapClassPremain(getClassName()); 
        }
        else {
            builder.getFilterBuilder().addInstrumentableBootstrapClassPostmain(getClassName()); 
        }
    }

}
