/*
 * Editor input for a document that could not be opened: it never exists, has no image, persistable
 * form or adapters, always shows a fixed name, and carries the caller's message as its tooltip.
 */
package com.jalnolix.eclipseplugin;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

////////////////////////////////////////////////////////////////////////////
// ICInvalidEditorInput stands for a document that cannot be opened
// as a valid editor input
////////////////////////////////////////////////////////////////////////////

public class ICInvalidEditorInput implements IEditorInput
{
    private String m_strToolTipMessage;

    public ICInvalidEditorInput(String i_strToolTipMessage)
    {
        // A null message becomes an empty string, so getToolTipText never returns null.
        m_strToolTipMessage = (i_strToolTipMessage != null) ? i_strToolTipMessage : "";
    }



    public boolean exists()
    {
        return false;
    }

    public ImageDescriptor getImageDescriptor()
    {
        return null;
    }

    public String getName()
    {
        return "Invalid document";
    }

    public IPersistableElement getPersistable()
    {
        return null;
    }

    public String getToolTipText()
    {
        return m_strToolTipMessage;
    }

    public Object getAdapter(Class adapter)
    {
        return null;
    }

}
