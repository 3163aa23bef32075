/*
 * Stands in for SWT's Windows IUnknown (org.eclipse.swt.internal.ole.win32.IUnknown): COM
 * plumbing only Windows reaches (the ambient-property Invoke), inert here.
 */
package org.eclipse.swt.internal.ole.win32;

public class IUnknown {
	public int AddRef() {
		return 0;
	}
}
