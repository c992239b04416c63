/*
 * Lets a directive report its arguments through a single IExportDirectiveCallback call.
 */
package com.dorratra.diagnos.cmp.directives;

/**
 * A directive that can describe itself to an IExportDirectiveCallback.
 */
public interface IExportableDirective
{
    public void IExportableDirective_export(IExportDirectiveCallback callback);
}
