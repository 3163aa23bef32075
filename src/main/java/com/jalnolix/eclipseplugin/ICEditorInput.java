/*
 * Describes a file for the plugin's editor in one of two modes fixed at construction: a workspace
 * file given by workspace path, or a file given by file-system location. The m_isInWorkspace flag
 * chooses, in the mode-dependent methods, between the IFile field and the java.io.File field.
 * saveState hands the mode, the path and the open editor's cursor location to
 * ICEditorInputFactory, whose createElement rebuilds an input through the matching constructor and
 * attaches the saved cursor memento.
 */
package com.jalnolix.eclipseplugin;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.INavigationLocation;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.ILocationProvider;
import org.eclipse.ui.part.FileEditorInput;

public class ICEditorInput
                    extends FileEditorInput
                    implements IEditorInput,
                               IPathEditorInput,
                               ILocationProvider,
                               IPersistableElement
{
    /**
     * True for the IPath constructors and false for the String ones; it decides which of
     * m_fileResource and m_localFile is set, and the other stays null.
     */
    private boolean m_isInWorkspace;

    private IFile m_fileResource;
    private File  m_localFile;

    private boolean m_bAsNewFile = false;

    /**
     * Filled by ICEditorInputFactory.createElement with the saved cursor location; stays null for
     * inputs not restored from a memento.
     */
    public IMemento m_initialCursorPosMem = null;
    /**
     * Created from the open editor on the first saveState that finds one, then reused by later
     * saves.
     */
    private INavigationLocation m_storeLocation = null;

    public ICEditorInput(IPath fileResourcePath) {
        this(fileResourcePath, false);
    }

    /**
     * The path is workspace-relative, e.g. /proj/a.xml; the same IFile goes to the base class and
     * into m_fileResource.
     */
    public ICEditorInput(IPath fileResourcePath, boolean i_bAsNewFile)
    {
        super(ResourcesPlugin.getWorkspace().getRoot().getFile(fileResourcePath));
        m_isInWorkspace = true;
        m_fileResource=ResourcesPlugin.getWorkspace().getRoot().getFile(fileResourcePath);
        m_localFile = null;

        m_bAsNewFile = i_bAsNewFile;
    }

    public ICEditorInput(String localFileName) {
        this(localFileName, false);
    }

    /**
     * The file-system path is looked up among workspace locations, and the first matching IFile
     * becomes the base class file; m_localFile keeps the given path for the mode-dependent
     * methods.
     */
    public ICEditorInput(String localFileName, boolean i_bAsNewFile)
    {
        super(ResourcesPlugin.getWorkspace().getRoot().findFilesForLocation(new Path(localFileName))[0]);
        m_isInWorkspace = false;
        m_fileResource = null;
        m_localFile = new File(localFileName);

        m_bAsNewFile = i_bAsNewFile;
    }

    /**
     * Returns null in location mode; in workspace mode it returns a plain FileEditorInput on the
     * same IFile.
     */
    public IEditorInput AsStandardEditorInput() {
        if (isLocal())
            return null;
        else
            return new FileEditorInput(getFile());
    }

    public boolean isInWorkspace() {
        return m_isInWorkspace;
    }

    public boolean isLocal() {
        return !m_isInWorkspace;
    }

    public boolean getCreateFromTemplate() {
        return m_bAsNewFile;
    }

    public void setAsNewFile() {
        m_bAsNewFile = true;
    }

    public void setAsNewFile(boolean bAsNewFile) {
        m_bAsNewFile = bAsNewFile;
    }

    public String getLocalFileName() {
        if (m_isInWorkspace)
            return m_fileResource.getLocation().toOSString();
        else
            return m_localFile.getAbsolutePath();
    }

    /**
     * Searches only the active page of the active window; returns null when there is no window or
     * page, or when the editor found is not an ICEditor.
     */
    public ICEditor getEditor() {
        IEditorPart editorPart = null;
        IWorkbenchWindow wbWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (wbWindow != null && wbWindow.getActivePage() != null)
            editorPart = wbWindow.getActivePage().findEditor(this);

        if (editorPart instanceof ICEditor)
            return (ICEditor)editorPart;
        else
            return null;
    }

    @Override
    public int hashCode() {
        if (m_isInWorkspace)
            return m_fileResource.hashCode();
        else
            return m_localFile.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;

		// ICEditorInput is itself an IFileEditorInput through FileEditorInput, so two
		// ICEditorInput objects are compared here by workspace full path, ignoring case and a
		// trailing |zip: "/P/a.xml|zip" equals "/p/A.xml".
		if (obj instanceof IFileEditorInput)
		{
        	IFileEditorInput input = (IFileEditorInput)obj;
        	String path1 = getFile().getFullPath().toOSString();
        	String path2 = input.getFile().getFullPath().toOSString();
        	String tag = "|zip"; //$NON-NLS-1$
        	if (path1.endsWith(tag))
        	{
        		int length = path1.length() - tag.length();
        		path1 = path1.substring(0, length);
        	}

        	if (path2.endsWith(tag))
        	{
        		int length = path2.length() - tag.length();
        		path2 = path2.substring(0, length);
        	}

			return path1.equalsIgnoreCase(path2);
		}

		// Inputs that only offer a path are compared by IPath equality with getPath(), which is a
		// workspace path or an absolute file-system path depending on mode.
		if (obj instanceof IPathEditorInput)
		{
			IPathEditorInput input = (IPathEditorInput)obj;
			return input.getPath().equals(this.getPath());
		}

		if (obj instanceof LocalFileEditorInput)
		{
			return ((LocalFileEditorInput)obj).equals(this);
		}

        if (obj instanceof ICEditorInput)
        {
            ICEditorInput other = (ICEditorInput)obj;

            if (m_isInWorkspace != other.m_isInWorkspace)
                return false;

            if (m_isInWorkspace)
                return m_fileResource.equals(other.m_fileResource);
            else
                return m_localFile.equals(other.m_localFile);
        }
        else
        	return false;
    }

    public boolean isReadOnly()
    {
        // java.io.File.canWrite is false for a file that does not exist, so a missing local file
        // reports read-only.
        if (m_isInWorkspace)
            return m_fileResource.isReadOnly();
        else
            return !m_localFile.canWrite();
    }

    public boolean exists()
    {
        if (m_isInWorkspace)
            return m_fileResource.exists();
        else
            return m_localFile.exists();
    }

    public ImageDescriptor getImageDescriptor()
    {
        return PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(getName());
    }

    public String getName()
    {
        if (m_isInWorkspace)
            return m_fileResource.getName();
        else
            return m_localFile.getName();
    }

    public IPersistableElement getPersistable() { return this; }

    /**
     * Workspace mode drops the leading slash, so "/proj/a.xml" becomes "proj/a.xml"; location mode
     * shows the absolute path.
     */
    public String getToolTipText()
    {
        if (m_isInWorkspace)
            return m_fileResource.getFullPath().makeRelative().toString();
        else
            return m_localFile.getAbsolutePath();
    }

    @Override
    public Object getAdapter(Class adapter)
    {
		// IFile and IResource are offered only in workspace mode; in location mode these requests
		// fall through to the adapter manager.
		if (adapter == IFile.class && m_isInWorkspace) return m_fileResource;
		if (adapter == IResource.class && m_isInWorkspace) return m_fileResource;
		if (ILocationProvider.class.equals(adapter)) return this;
        if (IPersistableElement.class.equals(adapter)) return this;
        if (IEditorInput.class.equals(adapter)) return this;
		if (IPathEditorInput.class.equals(adapter)) return this;
		return Platform.getAdapterManager().getAdapter(this, adapter);
    }

    public IPath getPath()
    {
        if (m_isInWorkspace)
            return m_fileResource.getFullPath();
        else
            return new Path(m_localFile.getAbsolutePath());
    }

    @Override
    public IFile getFile() {
        return super.getFile();
    }

    @Override
    public IStorage getStorage() {
        return super.getStorage();
    }

	/* returns the path to the object referenced by element or null to indicate no path */
    public IPath getPath(Object element)
	{
		if (element instanceof ICEditorInput)
		{
			ICEditorInput input = (ICEditorInput)element;
			if (input.m_isInWorkspace)
	            return input.m_fileResource.getFullPath();
	        else
	        	return new Path(input.m_localFile.getAbsolutePath());
		}
		else return null;
	}
    
    public String getFactoryId()
    {
        return ICEditorInputFactory.getFactoryId();
    }

    /**
     * Without an open editor nothing is cached and no cursor child is written. The stored flag and
     * path form let the factory pick the IPath or String constructor on restore: a workspace full
     * path, or an absolute file-system path.
     */
    public void saveState(IMemento memento)
    {
        if (m_storeLocation == null) {
            ICEditor editor = getEditor();
            if (editor != null)
                m_storeLocation = editor.createNavigationLocation();
        }

        if (m_isInWorkspace)
            ICEditorInputFactory.saveState(memento, true, m_fileResource.getFullPath().toOSString(), m_storeLocation);
        else
            ICEditorInputFactory.saveState(memento, false, m_localFile.getAbsolutePath(), m_storeLocation);
    }
}
