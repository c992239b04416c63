package com.dorratra.diagnos.cmp.directives;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

/**
 * Receives exported directives. Arguments a directive does not have are null.
 */
public interface IExportDirectiveCallback
{
    /**
     * @param enabled for flag directives, whether the flag is turned on; true for trace directives
     */
    public void export(String source, FlagName flag, IClassName className, IMethodName methodName, TracerName tracerName,
        String nameParameter, String label, boolean enabled, IClassName callingClassName, IMethodName callingMethodName);
}
