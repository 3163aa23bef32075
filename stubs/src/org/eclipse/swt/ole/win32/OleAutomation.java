/*
 * Stands in for SWT's Windows OleAutomation (org.eclipse.swt.ole.win32.OleAutomation): the
 * automation interface of a stand-in control or of one of its description lists and entries.
 */
package org.eclipse.swt.ole.win32;

public final class OleAutomation {
	private final Object target;

	public OleAutomation(OleControlSite site) {
		this(site.control);
	}

	OleAutomation(Object target) {
		this.target = target;
	}

	public Variant getProperty(int dispIdMember) {
		return getProperty(dispIdMember, null);
	}

	public Variant getProperty(int dispIdMember, Variant[] rgvarg) {
		return StandInControl.getProperty(target, dispIdMember, rgvarg);
	}

	public boolean setProperty(int dispIdMember, Variant rgvarg) {
		return target instanceof StandInControl control && control.setProperty(dispIdMember, rgvarg);
	}

	public Variant invoke(int dispIdMember) {
		return invoke(dispIdMember, new Variant[0]);
	}

	public Variant invoke(int dispIdMember, Variant[] rgvarg) {
		return target instanceof StandInControl control ? control.invoke(dispIdMember, rgvarg) : null;
	}

	public void dispose() {
	}
}
