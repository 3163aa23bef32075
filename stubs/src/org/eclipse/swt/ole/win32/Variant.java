/*
 * Stands in for SWT's Windows Variant (org.eclipse.swt.ole.win32.Variant). A by-ref Variant
 * (Variant(long, short), made through OS.GlobalAlloc) holds the value that the stand-in control
 * or an event listener writes into it. getDispatch and getUnknown serve only the ambient-property
 * Invoke that Windows alone reaches and are inert.
 */
package org.eclipse.swt.ole.win32;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public final class Variant {
	short type = COM.VT_EMPTY;
	Object value;
	private long address;

	public Variant() {
	}

	public Variant(int val) {
		type = COM.VT_I4;
		value = val;
	}

	public Variant(boolean val) {
		type = COM.VT_BOOL;
		value = val;
	}

	public Variant(String string) {
		type = COM.VT_BSTR;
		value = string;
	}

	public Variant(OleAutomation automation) {
		type = COM.VT_DISPATCH;
		value = automation;
	}

	public Variant(long ptr, short byRefType) {
		type = byRefType;
		address = ptr;
	}

	public short getType() {
		return type;
	}

	public long getAddress() {
		return address;
	}

	public int getInt() {
		return value instanceof Number n ? n.intValue() : value instanceof Boolean b && b ? -1 : 0;
	}

	public short getShort() {
		return (short) getInt();
	}

	public float getFloat() {
		return value instanceof Number n ? n.floatValue() : 0;
	}

	public boolean getBoolean() {
		return value instanceof Boolean b ? b : getInt() != 0;
	}

	public String getString() {
		return value == null ? "" : value.toString();
	}

	public OleAutomation getAutomation() {
		return value instanceof OleAutomation automation ? automation : null;
	}

	public IDispatch getDispatch() {
		return null;
	}

	public IUnknown getUnknown() {
		return null;
	}

	public void setByRef(boolean val) {
		value = val;
	}

	public void setByRef(long val) {
		value = val;
	}
}
