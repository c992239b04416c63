/*
 * A directive that locks one tracer group, chosen by flag name, in the disabled state. When it is
 * applied to a settings builder, it fetches that group's builder and calls lockDisabled rather
 * than only setting enabled to false. It exports the source and the flag name, nulls for every
 * optional argument, and false as the boolean argument.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;

//###########################################################################
// TurnOffFlagDirective

public final class TurnOffFlagDirective extends ADirective implements IExportableDirective {

  //---------------------------------------------------------------------------
  // Members

  private final FlagName fFlagName;

  //---------------------------------------------------------------------------
  // Constructors
  //

  public TurnOffFlagDirective(String source, int lineNumber, FlagName flagName) {
    super(source, lineNumber);
    fFlagName = flagName;
  }

  //---------------------------------------------------------------------------
  // Implementation of ADirective

  private FlagName getFlagName() {
    return fFlagName;
  }

  protected void applyToSettings(CompilerSettingsBuilder builder) {
    TracerGroupBuilder flag = builder.getTracerGroupBuilder(getFlagName());
    // Locks the group rather than clearing its enabled flag, which is how this directive differs
    // from the turn-on directive.
    flag.lockDisabled();
  }

  //---------------------------------------------------------------------------
  // Implementation of IExportableDirective

  public void IExportableDirective_export(IExportDirectiveCallback callback) {
    callback.export(
      getSource(),
      getFlagName(),
      null, null, null, null, null,
      false,
      null, null);
  }

  //---------------------------------------------------------------------------

}  // End of class TurnOffFlagDirective
