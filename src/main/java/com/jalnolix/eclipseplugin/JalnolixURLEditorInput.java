package com.jalnolix.eclipseplugin;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.FileStoreEditorInput;

/**
 * Editor input for a document opened by URL string. It has no workspace file behind it, so
 * exists() always reports true.
 */
public class JalnolixURLEditorInput implements IEditorInput, IPersistableElement
{
    String m_strURL;

    public JalnolixURLEditorInput(String strURL)
    {
        m_strURL = strURL;
    }

    @Override
    public boolean equals(Object obj)
	{
    	// Equality is true only for the same instance, or for a FileStoreEditorInput whose URI
    	// path equals the URL, ignoring case.
    	if (this == obj) return true;
		if (obj instanceof FileStoreEditorInput)
		{
			FileStoreEditorInput input = (FileStoreEditorInput)obj;
			return this.m_strURL.compareToIgnoreCase(input.getURI().getPath()) == 0; /* only the path part of the URI is compared */
		}
		return false;
	}

    public boolean exists() { return true; }

    public ImageDescriptor getImageDescriptor()
	{
		return PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(getXMLDummyName()); /* a dummy file name lets the editor registry find the XML icon */
	}

    public String getXMLDummyName()
	{
		return "somefile.xml"; //$NON-NLS-1$
	}

    public String getURLString() { return m_strURL; }

    /* returns the last portion of the URL (everything after the last '/'), if any */
    public String getName()
    {
		String sRetVal = getURLString();
		int    nIndex  = sRetVal.lastIndexOf("/")+1; //$NON-NLS-1$
		if (nIndex > 0)
			sRetVal = sRetVal.substring(nIndex);
		return sRetVal;
    }

    /**
     * Returning null here keeps the workbench from persisting this input.
     */
    public IPersistableElement getPersistable() { return null; }

    /* returns the complete URL */
    public String getToolTipText() { return getURLString(); }

    public Object getAdapter(Class adapter)
    {
		if (IPersistableElement.class.equals(adapter))
			return this;
		if (IEditorInput.class.equals(adapter))
			return this;
		return Platform.getAdapterManager().getAdapter(this, adapter);
    }

    public String getFactoryId()
    {
        return ICEditorInputFactory.getFactoryId();
    }

    public void saveState(IMemento memento) {
        // an JalnolixURLEditorInput's state is not saved
    }
}
