/*
 * Stands in for SWT's Windows OleFrame (org.eclipse.swt.ole.win32.OleFrame): a composite that
 * its control site fills.
 */
package org.eclipse.swt.ole.win32;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class OleFrame extends Composite {
	public OleFrame(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
	}
}
