/*
 * A directive that switches one tracer group, chosen by flag name, on. When it is applied to a
 * settings builder, it fetches that group's builder and sets enabled to true. It exports the same
 * argument layout as the turn-off directive: the source and the flag name, nulls for every
 * optional argument, and true as the boolean argument.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;

//###########################################################################
// TurnOnFlagDirective

public final class TurnOnFlagDirective extends ADirective implements IExportableDirective {

  //---------------------------------------------------------------------------
  // Members

  private final FlagName fFlagName;

  //---------------------------------------------------------------------------
  // Constructors
  //

  public TurnOnFlagDirective(String source, int lineNumber, FlagName flagName) {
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
    flag.setEnabled(true);
  }

  //---------------------------------------------------------------------------
  // Implementation of IExportableDirective

  public void IExportableDirective_export(IExportDirectiveCallback callback) {
    callback.export(
      getSource(),
      getFlagName(),
      null, null, null, null, null,
      true,
      null, null);
  }

  //---------------------------------------------------------------------------

}  // End of class TurnOnFlagDirective
