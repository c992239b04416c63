/*
 * Holds a flag, the source method, and a fully qualified proxy method. When applied, it adds a
 * SubstituteObjRefResultTransformationBuilder bound to the flag's group builder.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.transform.builder.SubstituteObjRefResultTransformationBuilder;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IMethodName;

/**
 * SubstituteResultIfFlagged: the object a method returns is passed through a static proxy method, in the classes the flag matches.
 */
public final class SubstituteResultIfFlaggedDirective extends ADirective
{
    private final FlagName fFlagName;
    private final IMethodName fSourceMethod;
    /**
     * Unlike the named-proxy directive, the proxy is a fully qualified method, so its owning class
     * is part of the value given to the transformation builder.
     */
    private final FullyQualifiedMethodName fProxyMethod;

    public SubstituteResultIfFlaggedDirective(String source, int lineNumber,
        FlagName flagName,
        IMethodName sourceMethod,
        FullyQualifiedMethodName proxyMethod)
    {
        super(source, lineNumber);
        fFlagName = flagName;
        fSourceMethod = sourceMethod;
        fProxyMethod = proxyMethod;
    }

    protected void applyToSettings(CompilerSettingsBuilder builder)
    {
        builder.addTransformation(new SubstituteObjRefResultTransformationBuilder(builder.getTracerGroupBuilder(fFlagName), fSourceMethod, fProxyMethod));
    }
}
