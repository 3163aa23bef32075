/*
 * Stands in for SWT's Windows OS class (org.eclipse.swt.internal.win32.OS). Memory is a map from
 * address to the value stored there; only the accelerator path of the stand-in document control
 * (QueryInterface, TranslateAccelerator with a MSG) and the by-ref Variants of ICPlugin use it.
 */
package org.eclipse.swt.internal.win32;

import java.util.HashMap;
import java.util.Map;

public class OS {
	/** The stand-in's memory: address -> stored value (a pointer as Long, a GUID, a MSG, a COMObject). */
	public static final Map<Long, Object> memory = new HashMap<>();
	private static long next = 0x10000;

	public static long GlobalAlloc(int uFlags, int dwBytes) {
		return next += 64;
	}

	public static void MoveMemory(long Destination, long[] Source, int Length) {
		memory.put(Destination, Source[0]);
	}

	public static void MoveMemory(MSG Destination, long Source, int Length) {
		Destination.wParam = ((MSG) memory.get(Source)).wParam;
	}
}
