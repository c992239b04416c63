/*
 * Occupies a pool index with tag 0 and no data: validate accepts it and write emits no bytes.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;

import java.io.DataOutputStream;

class DGSecondSlotConstant extends DGConstant {
    DGSecondSlotConstant(DGConstantPool cp, int index) {
        super(cp, 0);
        fIndex = index;
    }

    public void validate() throws DGClassLoadingException {
    }
    public void write(DataOutputStream out) {
    }
}
