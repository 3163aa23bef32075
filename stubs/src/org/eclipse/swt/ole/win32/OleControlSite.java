/*
 * Stands in for SWT's Windows OleControlSite (org.eclipse.swt.ole.win32.OleControlSite), in the
 * int-pointer form ICOleControlSite compiles against. It knows the ProgIDs listed in
 * controls.txt and hosts a StandInControl for them; any other ProgID throws SWTException, as SWT
 * does for a class that is not registered. The COM interfaces (createCOMInterfaces,
 * disposeCOMInterfaces, AddRef/Release, the in-place object) are COM plumbing only Windows
 * reaches and stay inert; QueryInterface is reached by the stand-in document control.
 */
package org.eclipse.swt.ole.win32;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.IOleInPlaceObject;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class OleControlSite extends Composite {
	protected IOleInPlaceObject objIOleInPlaceObject;
	final StandInControl control;
	private final String progId;
	private final Map<Integer, List<OleListener>> listeners = new HashMap<>();
	private final Map<Integer, Variant> siteProperties = new HashMap<>();
	private int refCount;

	public OleControlSite(Composite parent, int style, String progId) {
		// SWT.CENTER, which ICEditor passes, is the bit of SWT.EMBEDDED: on GTK that composite
		// would host a foreign window and never draw the stand-in's own widgets
		super(parent, style & ~SWT.EMBEDDED);
		String kind = StandInControl.KINDS.get(progId);
		if (kind == null) {
			dispose();
			throw new SWTException("Class ID not found in registry: " + progId);
		}
		this.progId = progId;
		setLayout(new FillLayout());
		createCOMInterfaces();
		addListener(SWT.Dispose, e -> disposeCOMInterfaces());
		control = new StandInControl(this, kind);
	}

	/**
	 * Fires the event eventID at the listeners added for it, as the control would, and returns
	 * the arguments so that by-ref answers (setByRef) can be read back.
	 */
	public Variant[] fireEvent(int eventID, Variant... arguments) {
		OleEvent event = new OleEvent();
		event.type = eventID;
		event.arguments = arguments;
		for (OleListener listener : new ArrayList<>(listeners.getOrDefault(eventID, List.of())))
			listener.handleEvent(event);
		return arguments;
	}

	public void addEventListener(int eventID, OleListener listener) {
		listeners.computeIfAbsent(eventID, id -> new ArrayList<>()).add(listener);
	}

	public void addEventListener(OleAutomation automation, int eventID, OleListener listener) {
		addEventListener(eventID, listener);
	}

	public int exec(int cmdID, int options, Variant in, Variant out) {
		return control.exec(cmdID);
	}

	public int queryStatus(int cmd) {
		return control.queryStatus(cmd);
	}

	public int doVerb(int verb) {
		return COM.S_OK;
	}

	public boolean setSiteProperty(int dispId, Variant value) {
		siteProperties.put(dispId, value);
		return true;
	}

	public Variant getSiteProperty(int dispId) {
		return siteProperties.get(dispId);
	}

	public String getProgramID() {
		return progId;
	}

	protected void createCOMInterfaces() {
	}

	protected void disposeCOMInterfaces() {
	}

	protected int AddRef() {
		return ++refCount;
	}

	protected int Release() {
		return --refCount;
	}

	protected int QueryInterface(int riid, int ppvObject) {
		return COM.E_NOINTERFACE;
	}
}
