/*
 * Describes one kind of file the plugin can create: a label, an extension, an icon, and a template
 * whose contents seed a new file. Template paths are resolved inside the plugin through
 * ICPlugin.convertToURL. When the type's own template cannot be located, it falls back to
 * Template/new.xml.
 */
package com.jalnolix.eclipseplugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;

public class ICFileType
{
    private String        m_lable;
    private String        m_fileExtension;
    private IPath         m_templateFileName;
    private ImageDescriptor m_imageDescriptor;
    private ICPlugin      m_myPlugin;

    public final static IPath m_defaultTemplateFileName = new Path("Template/new.xml"); //$NON-NLS-1$

    public ICFileType(ICPlugin i_myPlugin, String i_lable, String i_ext, String i_template, String i_iconFileName) {
        m_myPlugin = i_myPlugin;

        m_lable  = i_lable;
        m_fileExtension = i_ext;

        // get path to template file within the plugin folder
        m_templateFileName = new Path("Template/" + i_template); //$NON-NLS-1$

        // get icon image descriptor
        m_imageDescriptor = m_myPlugin.getImageDescriptor(i_iconFileName);
    }

    public String getLable() { return m_lable; };

    public String getFileExtension() { return m_fileExtension; };

    public ImageDescriptor getIcon() { return m_imageDescriptor; };

    /**
     * Returns an open stream that the caller must close, or null after logging an error when
     * neither template resolves or the stream cannot be opened.
     */
    public InputStream getTemplateFile()
	{
		URL url = m_myPlugin.convertToURL(m_templateFileName);
		if (url == null)
		{
			url = m_myPlugin.convertToURL(m_defaultTemplateFileName); /* fallback: use the default template */
			if (url == null)
			{
				ICPlugin.ERROR(NLS.bind(ICMessages.NewFileTemplateAccessError, m_defaultTemplateFileName));
				return null;
			}
		}
		try
		{
			return url.openStream();
		} catch (IOException e) {
			ICPlugin.ERROR(NLS.bind(ICMessages.NewFileTemplateAccessError, m_templateFileName));
			return null;
		}
	}
}
