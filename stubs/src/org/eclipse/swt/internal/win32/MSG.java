/*
 * Stands in for SWT's Windows MSG structure (org.eclipse.swt.internal.win32.MSG), in the int form
 * ICOleControlSite compiles against; only wParam is read.
 */
package org.eclipse.swt.internal.win32;

public class MSG {
	public static final int sizeof = 48;
	public int wParam;
}
