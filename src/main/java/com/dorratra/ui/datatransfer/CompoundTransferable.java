/*
 * Presents several Transferables as one. Lookups try the inner transferables in array order, and
 * the first one that accepts the flavor wins. The flavor list is every inner list joined together
 * in that same order.
 */
package com.dorratra.ui.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * A {@linkplain Transferable} implementation
 * that wraps several Transferable instances and
 * delegates all of its methods to those instances.
 * 
 */
public class CompoundTransferable 
	implements Transferable {
	
	private Transferable[] fInnerTransferables;
	
	public CompoundTransferable(Transferable[] transferables) {
		// The array order sets precedence: an earlier transferable shadows later ones for a shared
		// flavor.
		fInnerTransferables = transferables;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		for (int i=0; i<fInnerTransferables.length; i++) {
			try {
				// Only UnsupportedFlavorException moves on to the next inner transferable; an
				// IOException propagates at once.
				return fInnerTransferables[i].getTransferData(flavor);
			} catch (UnsupportedFlavorException ufe) {
				// Try the next one
			}
		}
		// Also reached when the array is empty.
		throw new UnsupportedFlavorException(flavor);
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		boolean dataFlavorSupported = false;
		// The loop stops at the first supporting transferable; with an empty array the result
		// stays false.
		for (int i=0; i<fInnerTransferables.length && !dataFlavorSupported; i++) {
			dataFlavorSupported = fInnerTransferables[i].isDataFlavorSupported(flavor);
		}
		return dataFlavorSupported;
	}

	public DataFlavor[] getTransferDataFlavors() {
		List dataFlavorsList = new LinkedList();
		for (int i=0; i<fInnerTransferables.length; i++) {
			DataFlavor[] innerDataFlavors = fInnerTransferables[i].getTransferDataFlavors();
			for (int j=0; j<innerDataFlavors.length; j++) {
				// Duplicates are kept: if two inner transferables each offer the same flavor, it
				// appears twice in the result.
				dataFlavorsList.add(innerDataFlavors[j]);
			}
		}
		DataFlavor[] dataFlavors = new DataFlavor[dataFlavorsList.size()];
		dataFlavorsList.toArray(dataFlavors);
		return dataFlavors;
	}
}
