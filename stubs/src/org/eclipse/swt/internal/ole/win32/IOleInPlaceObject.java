/*
 * Stands in for SWT's Windows IOleInPlaceObject (org.eclipse.swt.internal.ole.win32): COM
 * plumbing only Windows reaches (focus through the in-place object), inert here; the stand-in
 * site has no in-place object.
 */
package org.eclipse.swt.internal.ole.win32;

public class IOleInPlaceObject extends IUnknown {
	public int UIDeactivate() {
		return COM.S_OK;
	}
}
