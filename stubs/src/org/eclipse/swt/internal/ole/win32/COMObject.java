/*
 * Stands in for SWT's Windows COMObject (org.eclipse.swt.internal.ole.win32.COMObject), in the
 * int form ICOleControlSite compiles against: a Java object with an address in the stand-in
 * memory, whose vtable slots are the methodN calls. The slots a subclass does not override are
 * inert.
 */
package org.eclipse.swt.internal.ole.win32;

public class COMObject {
	private final long address = COM.GlobalAlloc(0, 8);

	public COMObject(int[] argCounts) {
		COM.memory.put(address, this);
	}

	public long getAddress() {
		return address;
	}

	public void dispose() {
		COM.memory.remove(address);
	}

	public int method0(int[] args) { return COM.E_NOTIMPL; }
	public int method1(int[] args) { return COM.E_NOTIMPL; }
	public int method2(int[] args) { return COM.E_NOTIMPL; }
	public int method3(int[] args) { return COM.E_NOTIMPL; }
	public int method4(int[] args) { return COM.E_NOTIMPL; }
	public int method5(int[] args) { return COM.E_NOTIMPL; }
	public int method6(int[] args) { return COM.E_NOTIMPL; }
	public int method7(int[] args) { return COM.E_NOTIMPL; }
	public int method8(int[] args) { return COM.E_NOTIMPL; }
}
