package com.dorratra.introscope.autoprobe;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;

/**
 * Passed to plugins as a constructor argument in the five- and three-argument forms.
 */
public interface IAutoProbeConfig
{        
   //get compiler settings to read values out of them
   DGCompilerSettings   getCompilerSettings();
   
   //set the compiler settings - returns true if success
   boolean              setDGCompilerSettings(
    DGCompilerSettings   oldCompilerSettings,
    DGCompilerSettings   newCompilerSettings);  
}
