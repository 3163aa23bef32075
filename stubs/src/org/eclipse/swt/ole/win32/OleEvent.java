/*
 * Stands in for SWT's Windows OleEvent (org.eclipse.swt.ole.win32.OleEvent).
 */
package org.eclipse.swt.ole.win32;

public class OleEvent {
	public int type;
	public Variant[] arguments;
}
