/*
 * Stands in for SWT's Windows OLE constants class (org.eclipse.swt.ole.win32.OLE).
 */
package org.eclipse.swt.ole.win32;

import org.eclipse.swt.SWT;

public final class OLE {
	public static final int OLEIVERB_UIACTIVATE = -4;
	public static final int OLEIVERB_INPLACEACTIVATE = -5;

	public static void error(int code) {
		SWT.error(code);
	}
}
