/*
 * Stands in for SWT's Windows IDispatch (org.eclipse.swt.internal.ole.win32.IDispatch): COM
 * plumbing only Windows reaches (the ambient-property Invoke), inert here.
 */
package org.eclipse.swt.internal.ole.win32;

public class IDispatch extends IUnknown {
}
