/*
 * Wraps a URL as an Eclipse editor input, and its identity is URL equality. The name, tooltip and
 * icon come from the URL and its file part. The input also acts as its own IPersistableElement
 * through getAdapter, using the factory id from ICEditorInputFactory.
 */
package com.jalnolix.eclipseplugin;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.PlatformUI;

public class URLEditorInput implements IEditorInput, IPersistableElement {

	private URL m_url;

	public URLEditorInput(String IN_strURL) {

		// A malformed string makes no input.
		try {
			m_url = new URL(IN_strURL);
		} catch (MalformedURLException e) {
			// Rethrown unchecked with the cause kept, so callers need not catch
			// MalformedURLException.
			throw new IllegalArgumentException(e.getMessage(), e);
		}

	}

	@Override
	public boolean equals(Object IN_oObject) {
		boolean retval = false;
		if (this == IN_oObject) {
			retval = true;
		}
		// URL.equals compares protocol, host, port, file and reference, and it may resolve host
		// names to do so.
		if (IN_oObject instanceof URLEditorInput
				&& ((URLEditorInput) IN_oObject).m_url.equals(m_url)) {
			retval = true;
		}
		return retval;
	}

	public String getURLString() {
		return m_url.toString();
	}

	public boolean exists() {
		// The remote resource is never checked, so this input always reports that it exists.
		return true;
	}

	// its ok to return null
	public ImageDescriptor getImageDescriptor() {
		return PlatformUI.getWorkbench().getEditorRegistry()
				.getImageDescriptor(m_url.getFile());
	}

	public String getName() {
		String sRetVal = m_url.getFile();
		// nIndex is one past the last slash, so "/dir/a.xml" gives 5 and "/a.xml" gives 1, both
		// yielding "a.xml".
		int nIndex = sRetVal.lastIndexOf("/") + 1;
		// With no slash nIndex is 0, and the whole file part is returned, which may be empty.
		if (nIndex > 0)
			sRetVal = sRetVal.substring(nIndex);
		return sRetVal;
	}

	public IPersistableElement getPersistable() {
		// Returns null here; the persistable role is reached only through getAdapter.
		return null;
	}

	public String getToolTipText() {
		return getURLString();
	}

	public Object getAdapter(Class adapter) {
		if (IPersistableElement.class.equals(adapter)) {
			return this;
		} else if (IEditorInput.class.equals(adapter)) {
			return this;
		}
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	public String getFactoryId() {
		return ICEditorInputFactory.getFactoryId();
	}

	/**
	 * Writes nothing to the memento.
	 */
	public void saveState(IMemento memento) {
	}

}
