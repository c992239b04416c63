/*
 * Base for directives, holding the source text and line number each was parsed from. The final
 * IDirective methods delegate to protected accessors and to the abstract applyToSettings hook, so
 * subclasses only decide how they change a CompilerSettingsBuilder.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.validate.ValidationException;

abstract public class ADirective implements IDirective {
    
    private final String fSource;
    private final int fLineNumber;
    
    /**
     * The constructor is package-private, so only classes in this package can subclass it.
     */
    ADirective(String source, int lineNumber) {
        fSource = source;
        fLineNumber = lineNumber;
    }
    
    final public String IDirective_getSource() { 
        return getSource();
    }
    
    final public int IDirective_getLineNumber() {
        return getLineNumber();
    }
    
    final public void IDirective_applyToSettings(CompilerSettingsBuilder builder) throws ValidationException {
        applyToSettings(builder);
    }
    
    protected final String getSource() {
        return fSource;
    }
    
    protected final int getLineNumber() {
        return fLineNumber;
    }
    
    protected abstract void applyToSettings(CompilerSettingsBuilder builder) throws ValidationException;

}
