/*
 * Stands in for SWT's Windows COM class (org.eclipse.swt.internal.ole.win32.COM). GUIDs and the
 * GUID read are real (the stand-in document control asks the site for IOleControlSite); the writes
 * of the ambient-property Invoke, SysAllocString and CoFreeUnusedLibraries are COM plumbing only
 * Windows reaches and stay inert.
 */
package org.eclipse.swt.internal.ole.win32;

import java.util.Arrays;

import org.eclipse.swt.internal.win32.OS;

public class COM extends OS {
	public static final int S_OK = 0;
	public static final int S_FALSE = 1;
	public static final int E_NOTIMPL = 0x80004001;
	public static final int E_NOINTERFACE = 0x80004002;
	public static final int E_INVALIDARG = 0x80070057;
	public static final int DISP_E_MEMBERNOTFOUND = 0x80020003;
	public static final int DISPATCH_PROPERTYGET = 2;
	public static final int DISPID_AMBIENT_BACKCOLOR = -701;
	public static final int DISPID_AMBIENT_FONT = -703;
	public static final int DISPID_AMBIENT_FORECOLOR = -704;
	public static final int DISPID_AMBIENT_LOCALEID = -705;
	public static final int DISPID_AMBIENT_MESSAGEREFLECT = -706;
	public static final int DISPID_AMBIENT_SHOWGRABHANDLES = -711;
	public static final int DISPID_AMBIENT_SHOWHATCHING = -712;
	public static final int DISPID_AMBIENT_SUPPORTSMNEMONICS = -714;
	public static final int DISPID_AMBIENT_OFFLINEIFNOTCONNECTED = -5501;
	public static final int DISPID_AMBIENT_SILENT = -5502;
	public static final short VT_EMPTY = 0;
	public static final short VT_I2 = 2;
	public static final short VT_I4 = 3;
	public static final short VT_R4 = 4;
	public static final short VT_BSTR = 8;
	public static final short VT_DISPATCH = 9;
	public static final short VT_BOOL = 11;
	public static final short VT_UNKNOWN = 13;
	public static final short VT_BYREF = 0x4000;
	public static final GUID IIDIOleControlSite = IID(0xB196B289, 0xBAB4, 0x101A, 0xB6, 0x9C, 0x00, 0xAA, 0x00, 0x34, 0x1D, 0x07);
	public static final GUID IIDIDispatch = IID(0x00020400, 0x0000, 0x0000, 0xC0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x46);

	private static GUID IID(int d1, int d2, int d3, int... d4) {
		GUID guid = new GUID();
		guid.Data1 = d1;
		guid.Data2 = (short) d2;
		guid.Data3 = (short) d3;
		for (int i = 0; i < 8; i++)
			guid.Data4[i] = (byte) d4[i];
		return guid;
	}

	public static boolean IsEqualGUID(GUID a, GUID b) {
		return a.Data1 == b.Data1 && a.Data2 == b.Data2 && a.Data3 == b.Data3 && Arrays.equals(a.Data4, b.Data4);
	}

	public static void MoveMemory(GUID Destination, long Source, int Length) {
		GUID source = (GUID) memory.get(Source);
		Destination.Data1 = source.Data1;
		Destination.Data2 = source.Data2;
		Destination.Data3 = source.Data3;
		Destination.Data4 = source.Data4.clone();
	}

	/**
	 * Source and Length are ignored, so nothing is written at Destination, unlike SWT, which
	 * copies the values into native memory.
	 */
	public static void MoveMemory(long Destination, short[] Source, int Length) {
	}

	public static void MoveMemory(long Destination, int[] Source, int Length) {
	}

	public static void MoveMemory(long Destination, float[] Source, int Length) {
	}

	public static long SysAllocString(char[] sz) {
		return 0;
	}

	public static void CoFreeUnusedLibraries() {
	}
}
