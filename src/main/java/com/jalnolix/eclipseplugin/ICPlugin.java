package com.jalnolix.eclipseplugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleEvent;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.ole.win32.OleListener;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

abstract public class ICPlugin extends AbstractUIPlugin 
{	
	public ICPlugin()
	{
		try {
		   // ATTENTION, please take a look at JavaDoc description of org.eclipse.core.runtime.Platform.getBundle() before modifying the next line of code:
			Bundle platformBundle = Platform.getBundle("org.eclipse.core.runtime");
			// The version header is split on dots, e.g. "3.4.2.v2008" gives major 3, minor 4, SP
			// 2. The first three parts must be numeric, or parseInt throws NumberFormatException,
			// which is not caught here.
			String strRuntimeVersion = platformBundle.getHeaders().get("Bundle-Version");
			String[] lVersionStrings = strRuntimeVersion.split("\\.");
			if (lVersionStrings.length >= 2)
			{
				m_eclipseVersionMajor 	= Integer.parseInt(lVersionStrings[0]);
				m_eclipseVersionMinor 	= Integer.parseInt(lVersionStrings[1]);
				if(lVersionStrings.length >= 3)
					m_eclipseVersionSP = Integer.parseInt(lVersionStrings[2]);
			}
			
	        // A missing bundle leaves resourceBundle null; getResourceString then returns the key
	        // itself.
	        resourceBundle = ResourceBundle.getBundle(CB_GetResourceID());
	    }
        catch (MissingResourceException e) {
            resourceBundle = null;
        }
	    
	    Display display = getWorkbench().getDisplay();      
        // syncExec blocks until the runnable finishes, so m_controlSite is set before the
        // listeners below are registered. This holds when the plugin is constructed off the UI
        // thread too.
        display.syncExec(new Runnable()
            {               
       			public void run() 
       	    	{					
		        	// create an OLE frame object on the shell of the active workbench window:
		    		OleFrame frame = new OleFrame(getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.NONE);	
		    		
		    		// register dispose listener: release the Automation Interface when the OleFrame object is disposed
		    		frame.addDisposeListener(new DisposeListener() {
		    			public void widgetDisposed(DisposeEvent e) 
		                {
		    				CB_OnWidgetDisposed();
		                }
		    		});
		    			    		
		    		// register a dispose listener on the parent shell of the frame:
		    		Composite frameParentShell = frame.getParent();
		    		frameParentShell.addDisposeListener(new DisposeListener() 
		            {
		    			public void widgetDisposed(DisposeEvent e) 
		                {
		                }
		    		});

					try
					{
		        		m_controlSite = new ICOleControlSite(frame, SWT.NONE, CB_GetControlName(), ICPlugin.this);
		        		m_controlAI = new OleAutomation(m_controlSite);
					}
					catch(SWTException e)
					{
						// On failure m_controlSite and m_controlAI stay null and the plug-in is not
						// initialized. The box is shown at most once per session.
						showIntegrationPackageMissingBox();
					}
	    	    }
            });
        if (m_controlSite == null)
        	return;
        
        // register package control callbacks:
		m_controlSite.addEventListener(EVENT_ID_OnUpdateCmdUI, new PackageCtrlListener(EVENT_ID_OnUpdateCmdUI));
		m_controlSite.addEventListener(EVENT_ID_OnDocumentOpendedOrFocused, new PackageCtrlListener(EVENT_ID_OnDocumentOpendedOrFocused));
		m_controlSite.addEventListener(EVENT_ID_OnFileChangedAlert, new PackageCtrlListener(EVENT_ID_OnFileChangedAlert));
		m_controlSite.addEventListener(EVENT_ID_OnOnCloseEditingWindow, new PackageCtrlListener(EVENT_ID_OnOnCloseEditingWindow));
		m_controlSite.addEventListener(EVENT_ID_OnContextChanged, new PackageCtrlListener(EVENT_ID_OnContextChanged));
		m_controlSite.addEventListener(EVENT_ID_OnLicenseProblem, new PackageCtrlListener(EVENT_ID_OnLicenseProblem));
		m_controlSite.addEventListener(EVENT_ID_OnGetPluginManagerControl, new PackageCtrlListener(EVENT_ID_OnGetPluginManagerControl));
		m_controlSite.addEventListener(EVENT_ID_OnIsActiveEditor, new PackageCtrlListener(EVENT_ID_OnIsActiveEditor));
		m_controlSite.addEventListener(EVENT_ID_OnClosedAll, new PackageCtrlListener(EVENT_ID_OnClosedAll));	
	}

                                 /**
                                  * The automation interface is released before the references are
                                  * dropped. CoFreeUnusedLibraries then lets COM unload libraries
                                  * that are no longer in use.
                                  */
                                 protected void CB_OnWidgetDisposed()                                                                    { if (m_controlAI != null) m_controlAI.dispose();
                                                                                                                                           m_controlAI = null;
                                                                                                                                           m_controlSite = null;
                                                                                                                                           COM.CoFreeUnusedLibraries(); }
                                 protected void CB_Stop()                                                                                {  }
	abstract public String CB_GetResourceID(); 
	abstract public String CB_GetProductName();
	abstract public String CB_GetControlName();
	abstract public ICEditor.ICEditorType CB_IsMyEditor(IEditorPart iEditorPart);
	abstract public boolean	CB_IsMyView(IViewPart iViewPart);
	abstract public String CB_GetEditorID();
	abstract public ICFileTypeSet CB_GetAllSupportedFileTypes();
	abstract public String[] CB_GetFileFilterNames();
	abstract public String[] CB_GetFileFilters();
	abstract protected ICEditorInput CB_CreateEditorInput(IPath projectFileName);
    abstract protected ICEditorInput CB_CreateEditorInput(String projectFileName);
	protected boolean CB_OnContextChanged(ICContextSet.ICContext i_Context, boolean i_bActivated) { return false; }
	public boolean CB_CloseProjectEditor()                                                                                          { return false; }
	public boolean CB_isXBRLschema()                                                                                                { return false; }
    
    /* (non-Javadoc)
     * @see org.eclipse.ui.plugin.AbstractUIPlugin#initializeImageRegistry(org.eclipse.jface.resource.ImageRegistry)
     */
    protected void initializeImageRegistry(ImageRegistry reg)
    {
    }
    
    /**
     * Tests if the given workbench part (editor or view) is of this Jalnolix product type
     * @param wbPart workbench part (can be an editor or a view)
     * @return true if the part is of this Jalnolix product type, false otherwise
     */
    public boolean isMyEditor(IWorkbenchPart wbPart)
    {
    	if (   wbPart instanceof IEditorPart 
    		&& CB_IsMyEditor((IEditorPart)wbPart) != ICEditor.ICEditorType.k_nNone) 
        {
            return true;
        }
    	return false;
    }
    
    /**
     * Tests if the given workbench part (editor or view) is of this Jalnolix product type
     * @param wbPart workbench part (can be an editor or a view)
     * @return true if the part is of this Jalnolix product type, false otherwise
     */
    public boolean isMyView(IWorkbenchPart wbPart)
    {
    	if (   wbPart instanceof IViewPart 
    		&& CB_IsMyView((IViewPart)wbPart)) 
        {
            return true;
        }
    	return false;
    }
    
    private boolean m_bOpenFileBlocked = false;
    
    /**
     * This function can be used by the associated view to freeze the currently active set of editors.
     * This is necessary for the navigation bar (back/forward buttons) to function with one editor to be closed and another to be opened in the process.
     * If this feature is not required and editors are allowed to be opened as a side-effect of other editors being closed, 
     * then this function does not need to be called.  
     * @param i_bActivate
     *     Set to true if changes of the active set of Jalnolix editors should be ignored because an Jalnolix editor is just being closed.
     *     Set to false to resume normal handling of switches between Jalnolix editors.
     */
    public void activateOpenFileBlocking (boolean i_bActivate)
    {
    	this.m_bOpenFileBlocked = i_bActivate;
    } 
    
    public int m_eclipseVersionMajor = 0;
    public int m_eclipseVersionMinor = 0;
    public int m_eclipseVersionSP = 0;
    
    public boolean IsEclipseVersionGE (int i_nMajor, int i_nMinor, int i_nSP)
    {
    	// Lexicographic compare of (major, minor, SP). For example, running 3.4.0 against (3, 3,
    	// 5) is true, because minor 4 > 3 decides before SP is looked at.
    	if(		m_eclipseVersionMajor > i_nMajor
    		||	(	m_eclipseVersionMajor == i_nMajor
    		 	&& m_eclipseVersionMinor > i_nMinor )
    		||	(	m_eclipseVersionMajor == i_nMajor
    			&&	m_eclipseVersionMinor == i_nMinor 
    			&&  m_eclipseVersionSP >= i_nSP) )
    	{
    		return true;
    	}
    	else
    		return false;
    }

    static boolean IsEclipseVersionGE_Static (int i_nMajor, int i_nMinor, int i_nSP)
    {
    	return IsEclipseVersionGE_Static("org.eclipse.core.runtime", i_nMajor, i_nMinor, i_nSP);
    }

    static boolean IsEclipseVersionGE_Static (String i_sBundleName, int i_nMajor, int i_nMinor, int i_nSP)
    {
		Bundle platformBundle = Platform.getBundle(i_sBundleName);
		// An absent bundle, or a version with fewer than two dot-separated parts, counts as "not
		// at least".
		if(platformBundle == null)
			return false;
		
		String strRuntimeVersion = platformBundle.getHeaders().get("Bundle-Version");
		String[] lVersionStrings = strRuntimeVersion.split("\\.");
		if (lVersionStrings.length >= 2) {
			int eclipseVersionMajor = Integer.parseInt(lVersionStrings[0]);
			int eclipseVersionMinor = Integer.parseInt(lVersionStrings[1]);
			int eclipseVersionSP = 0;
			if (lVersionStrings.length >= 3)
				eclipseVersionSP = Integer.parseInt(lVersionStrings[2]);

			if (eclipseVersionMajor > i_nMajor
					|| (eclipseVersionMajor == i_nMajor && eclipseVersionMinor > i_nMinor)
					|| (eclipseVersionMajor == i_nMajor 
						&& eclipseVersionMinor == i_nMinor && eclipseVersionSP >= i_nSP)) {
				return true;
			} else
				return false;
		}
		return false;

    }
    
    public boolean addOleEventListener(OleAutomation dispatchIF, int eventID, OleListener listener)
    {
    	// With a null dispatch interface, the listener is registered on the control itself. The
    	// result is always true.
    	if (dispatchIF == null)
    		m_controlSite.addEventListener(eventID, listener);
    	else
    		m_controlSite.addEventListener(dispatchIF, eventID, listener);
    	
    	return true;
    }
  	
    private static final int EVENT_ID_OnDocumentOpendedOrFocused   = 0x3E8;
    private static final int EVENT_ID_OnFileChangedAlert		   = 0x3E9;
    private static final int EVENT_ID_OnOnCloseEditingWindow       = 0x3EA;
    private static final int EVENT_ID_OnUpdateCmdUI				   = 0x3EB;
    private static final int EVENT_ID_OnContextChanged             = 0x3EC;
    private static final int EVENT_ID_OnLicenseProblem             = 0x3ED;
    private static final int EVENT_ID_OnGetPluginManagerControl    = 0x3EF;
    private static final int EVENT_ID_OnIsActiveEditor             = 0x3F1;
    private static final int EVENT_ID_OnClosedAll				   = 0x3F2;
    
    /**
     * i_hwnd is not used; start-up only sets the property.
     */
    private boolean AI_Startup(long i_hwnd) { return m_controlAI.setProperty(0x3E8, new Variant(1)); }
    private int AI_CheckLicenseStatus()     { return 0; } /* dummy */
    
    public OleAutomation AI_GetMainMenuDescriptionIF() { return m_controlAI.getProperty(0x3EB).getAutomation(); }
    public OleAutomation AI_GetCommandsDescriptionIF() { return m_controlAI.getProperty(0x3EC).getAutomation(); }
    public OleAutomation AI_GetToolbarsDescriptionIF() { return m_controlAI.getProperty(0x3ED).getAutomation(); }
    public boolean   AI_ShowHelpFile(String strHelpFilePath) 
        { Variant[] arg = new Variant[] { new Variant(strHelpFilePath) };
      return m_controlAI.invoke(0x3EA, arg).getBoolean(); }
    public OleAutomation AI_GetApplicationIF() { return m_controlAI.getProperty(0x4).getAutomation(); }
    public String        AI_GetDynamicCommandText(String strCommand) 
        { Variant[] arg = new Variant[] { new Variant(strCommand), REFL_GlobalAlloc(COM.VT_BSTR) /* return value */ };
          m_controlAI.invoke(0x3EF, arg);
        return arg[1].getString(); }
	
 	protected OleAutomation  m_controlAI;
	protected ICOleControlSite m_controlSite;
	
	public OleAutomation getAutomIF() {	return m_controlAI;	}
	public ICOleControlSite getControlSite() { return m_controlSite; }

    private boolean m_bInitializingAttempted = false;
    private boolean m_bIsInitialized = false;
    private boolean m_bLicenseStatusOk = true;
    
    /**
     * Indicates if the plug-in has been successfully initialized. This means that plugin manager has been started up correctly and can be invoked.
     * @return true if the plug-in can be successfully used, false of not
     */
    public boolean isInitialized()
    {
    	// Both a successful start-up and a valid license are required.
    	if (m_bIsInitialized && m_bLicenseStatusOk)
    		return true;
    	else
    		return false;
    }
    
    /**
     * Disables the plugin by closing all editors of the given plugin type and reopening them with default editors.
     */
   	public void disablePlugin()
    {
        IWorkbenchPage wbPage = getWorkbench().getActiveWorkbenchWindow().getActivePage();
        if (wbPage == null)
        	return;
        IEditorReference[] editors = wbPage.getEditorReferences();
        for (int e = 0; e < editors.length; e++)
        {
       		// Unrestored editors return null and are left untouched, so they are neither restored
       		// nor converted.
       		IEditorPart editorPart = editors[e].getEditor(false /* do not restore present part if not already restored */);

       		// prevent that the IEditorPart gets initialized as a side-effect of visiting it:
        	if (editorPart != null)
	        {
	        	if (CB_IsMyEditor(editorPart) != ICEditor.ICEditorType.k_nNone)
	        	{
	        		ICEditor editor = (ICEditor)editorPart;
	        				        		
			        // close the Jalnolix editor and open a new default editor using the same input (the Jalnolix-specific editor input gets converted into a standard editor input):
			        IEditorInput editorInput = editor.getEditorInput();
			        IEditorInput newEditorInput = null;
			        // Editor inputs of this plugin are converted to a standard input so the text
			        // editor can open them.
			        if (editorInput instanceof ICEditorInput)
			        	newEditorInput = ((ICEditorInput)editorInput).AsStandardEditorInput();
			        else
			        	newEditorInput = editorInput;
			        // Closing with save=true gives the user a chance to save before the editor is
			        // replaced.
			        wbPage.closeEditor(editorPart, true);
			        try {
						// If the default editor fails to open, the file simply stays closed.
						wbPage.openEditor(newEditorInput, "org.eclipse.ui.DefaultTextEditor");
					} catch (PartInitException e1) {
					}
	        	}
	        }
        }
    }
    
    /**
     * Displays a message box indicating that the license is not valid for this plugin
     */
    public void showLicenseProblemBox()
    {
		MessageBox msgBox = new MessageBox(getWorkbench().getActiveWorkbenchWindow().getShell(), 
											SWT.ICON_INFORMATION | SWT.OK);
		msgBox.setMessage(NLS.bind(ICMessages.LicenseProblem, CB_GetProductName()));
		msgBox.open();
    }
    
    // ensure that "integration package missing box" is only shown once per session
    static boolean m_bIntegrationPackageMissingBoxAlreadyShown = false;
    
    /**
     * Displays a message box indicating that the Eclipse integration package is missing or damaged
     */
    public void showIntegrationPackageMissingBox()
    {
    	if(!m_bIntegrationPackageMissingBoxAlreadyShown) {
    		MessageBox msgBox = new MessageBox(getWorkbench().getActiveWorkbenchWindow().getShell(),
    				SWT.ICON_INFORMATION | SWT.OK);
    		msgBox.setMessage(NLS.bind(ICMessages.IntegrationPackageProblem, CB_GetProductName()));
    		msgBox.open();
    		m_bIntegrationPackageMissingBoxAlreadyShown = true;
    	}
    }

    private class IdleThread extends Thread 
    {
        /** 
         * Periodically updates the toolbar status until the thread is shut down or the workbench is closing.
         */
        public void run()  
        {
        	// Idle Loop
        	while (!m_bDoShutDown && getWorkbench() instanceof Workbench && !((Workbench)(getWorkbench())).isClosing()) 
        	{
				Display display = getWorkbench().getDisplay();
				// syncExec blocks this thread until the UI thread has run the check, so the
				// pending flag is only read and cleared on the UI thread.
				display.syncExec(new Runnable()
	            {               
	        			public void run() 
	        	    	{	
	        				if (isInitialized())
					        	if (m_bUpdateCmdUIPending)
					        	{
					        		IWorkbenchWindow wbWindow = getWorkbench().getActiveWorkbenchWindow();
							        if (wbWindow != null)
							        {
								        IWorkbenchPage wbPage = wbWindow.getActivePage();
								        if (wbPage != null)
								        {
								        	IEditorPart editor = wbPage.getActiveEditor();
								        	if (editor != null && editor instanceof ICEditor)
								        	{
								        		((ICActionBarContributor)editor.getEditorSite().getActionBarContributor()).updateToolbarStatus();						        		
								        	}
								        }
							        }	        					        				                        
		    	    			}	        				            			    				
	        				// Cleared even when no toolbar was updated (not initialized, or no
	        				// active editor of this kind), so a missed update is not retried until
	        				// the next OnUpdateCmdUI event.
	        				m_bUpdateCmdUIPending = false;
	        	    	}
	            });
				try 
				{
			        // Polling interval: at most one toolbar refresh per 600 ms, however many
			        // update events arrive.
			        sleep(600); 
				} 
				catch (InterruptedException e) 
				{
				}
        	}
        }
         
        private boolean m_bDoShutDown = false;
        
        public void shutDown()
        {
        	m_bDoShutDown = true;
        }
    }
    
    private IdleThread m_idleThread = new IdleThread();
    private boolean m_bUpdateCmdUIPending = false;
	
    private class PackageCtrlListener implements OleListener
	{		
	  	private int m_eventId = -1;
	  	
	  	public PackageCtrlListener(int eventId)
	   	{
	   		m_eventId = eventId;
	   	}
	   	
	   	public void handleEvent(OleEvent event) 
	   	{
	   		if (m_eventId == EVENT_ID_OnUpdateCmdUI)
	   		{
	   			m_bUpdateCmdUIPending = true;
	   		}
	   		// File has been opened
	   		else if (	m_eventId == EVENT_ID_OnDocumentOpendedOrFocused )
	   		{
	   			String fileName = event.arguments[0].getString();
	        	// From here on fileName uses forward slashes only.
	        	fileName = fileName.replace("\\", "/");
	        	// Temporary vs real file name
	        	if (CB_isXBRLschema())
	        	{
	        		// Get newName from temp
	        		IPath filePath = new Path(fileName);
	        		String newFileName = filePath.lastSegment();
	        		// Cut off the temporary suffix and extension
	        		fileName = fileName.substring(0, fileName.length() - 1 - 8 - 1 - 3);
	        		// Change extension of temp
	        		fileName = fileName + "." + filePath.getFileExtension();
	        		// find the editor
	        		ICEditorInput editInput = findMyEditorInput(fileName);
				    if (editInput != null)
				    {
				    	 try {
				    		 editInput.getFile().move(new Path(newFileName), true, null);
				    	} catch (CoreException e) {
				    		// fail silently
				    		return;
				    	}
				    }
	        		
	        		return;
	        	}
	        	// For pxf files, cut off the ending (|zip...)
	        	if (fileName.contains(".pxf"))
	        	{
		        	// Drops everything from "|zip" on, e.g. "C:/a/b.pxf|zip/c.xml" becomes
		        	// "C:/a/b.pxf".
		        	int index = fileName.indexOf("|zip");
		        	if (index >= 0)
		        		fileName = fileName.substring(0, index);
	        	}
	        	// Cut the "file://" prefix, and the slash before a drive: "file:///C:/a.xml" gives
	        	// "C:/a.xml", "file:///tmp/a.xml" gives "/tmp/a.xml"
	        	if (fileName.startsWith("file:///"))
	        		fileName = fileName.substring(fileName.indexOf(':', 8) == 9 ? 8 : 7);
	        	
	        	boolean bOpenWithJalnolixEditor = event.arguments[1].getBoolean();

	        	// while an editor is being opened or closed, the set of editors is left as it is
	        	if (m_bOpenFileBlocked)
	        		return;

	        	ICEditor myEditor = findMyEditor(fileName);
	        	if (myEditor != null)
	        	{
	        		myEditor.getEditorSite().getPage().activate(myEditor);
	        	}
	        	else 
	        	{
	        		// Do a check on the file name
	        		if (!fileName.startsWith("jalnolix://"))
	        		{
		        		boolean bIsFileInZipArchive = fileName.indexOf("|zip/") >= 0;

		        		File file = new File(fileName);
		        		// Paths ending in "|zip", paths inside a zip ("|zip/") and remote URLs
		        		// skip the existence probe.
		        		if (!fileName.endsWith("|zip") && !file.exists() && !bIsFileInZipArchive && !ICPlugin.this.isURL(fileName)) {
		        			// This could be a directory or does not exist
		        			try {
		        				// Probes a missing path by creating it and deleting it again at
		        				// once. If the file cannot be created (false or IOException),
		        				// nothing is opened.
		        				if (!file.createNewFile())
		        				{
		        					TRACE("Attempt to open invalid file: " + fileName);
		        					return;
		        				}
		        				file.delete();
		        			}
		        			catch (IOException e)
				   			{
		        				TRACE("Attempt to open invalid file: " + fileName);
		        				return;
				   			}
		        		}
	        		}

	        		IEditorInput input = createEditorInput(fileName);
	        		if (input == null)
	        			return;
	        		// Real paths always open in this product's editor. Pseudo URLs use it only
	        		// when arguments[1] says so, otherwise the default editor for the name.
	        		if(!fileName.startsWith("jalnolix://"))
	        			openDocument(input, CB_GetEditorID());
	        		else {
	        			if(bOpenWithJalnolixEditor)
	        				openDocument(input, CB_GetEditorID());
	        			else
	        				openDocument(input);	// open standard editor
	        		}
	        	}
	   		}
	   		// Check if File modified
	   		else if ( m_eventId == EVENT_ID_OnFileChangedAlert)
	   		{
		        // The control is always told yes; the file is never inspected here.
		        event.arguments[1].setByRef(true);
	   		}
	   		// Close the editor of the given file
	   		else if ( m_eventId == EVENT_ID_OnOnCloseEditingWindow )
	   		{
	   			String strFilePath = event.arguments[0].getString();

	   			boolean bClosed = false;

	   			IWorkbenchWindow wbWindow = getWorkbench().getActiveWorkbenchWindow();
	        	if (wbWindow != null && wbWindow.getActivePage() != null)
	        	{
			        ICEditor editor  = findMyEditor(strFilePath);
			        if (editor != null)
			        {
			        	bClosed = wbWindow.getActivePage().closeEditor(editor, false /* do not save */);
			        }
			        else
		        		bClosed = true;
 	        	}
	        	else
	        		bClosed = true;
	        	
		        event.arguments[1].setByRef(bClosed);
	   		}
	   		
	   		// Check if an Jalnolix editor is an active editor
	   		if ( m_eventId == EVENT_ID_OnIsActiveEditor )
	   		{
	   			IWorkbenchPage myPage = getWorkbench().getActiveWorkbenchWindow().getActivePage();
	   			if (myPage != null)
	   			{
	   				boolean bIsActiveEditor = false;
	   				
	   				IEditorPart activeEditor = myPage.getActiveEditor();
	   				String pathName = event.arguments[0].getString();
	   				
	   				ICEditor foundEditor = findMyEditor(pathName);
	   				bIsActiveEditor = foundEditor != null && foundEditor == activeEditor;
	   				
	   		        event.arguments[1].setByRef(bIsActiveEditor);
	   			}
	   		}	
	   		else if ( m_eventId == EVENT_ID_OnClosedAll )
	   		{
	   			boolean bClosed = false;
	   			
	   			IWorkbenchWindow wbWindow = getWorkbench().getActiveWorkbenchWindow();
	        	if (wbWindow != null && wbWindow.getActivePage() != null)
	        	{
			        IEditorReference[] editors  = wbWindow.getActivePage().getEditorReferences();
			        
			        if (editors.length == 0)
			        {
			        	bClosed = true;
			        }
	        	}
	        	
	   			// True only when an active page exists and has no editor references. With no
	   			// window or page the answer is false.
	   			event.arguments[0].setByRef(bClosed); 
	   		}
	   		// Switch the Dynamic Context
	   		else if ( m_eventId == EVENT_ID_OnContextChanged )
	   		{
	   			String strContextName = event.arguments[0].getString();
	   			
	   			if (m_dynamicContexts != null)
	   			{
	   				ICContextSet.ICContext context = m_dynamicContexts.GetContext(strContextName);
	   				if (!CB_OnContextChanged(context, event.arguments[1].getBoolean()))
	   					ERROR("Invalid application context signalled");
	   			}
	   			else
	   				ERROR("No application context is defined");
	   		}
	   		else if ( m_eventId == EVENT_ID_OnLicenseProblem ) 
	   		{
	   			// Nothing shown resets this flag, so isInitialized() stays false for the rest of
	   			// the session after a license problem.
	   			m_bLicenseStatusOk = false;
	   			disablePlugin();
            }
	   		else if ( m_eventId == EVENT_ID_OnGetPluginManagerControl )
	   		{
	   			String strAppName = event.arguments[0].getString();
	   			
	   			// A default of 0 is written first, so the control gets a defined value even when
	   			// no product or extension matches.
	   			event.arguments[1].setByRef(0); // Dummy value just in case it is not found;			

	   			String strPluginID = null;
	   			if (strAppName.equals("XMLSpy"))
	   				strPluginID = "com.jalnolix.xmlspyforeclipse";
	   			else if (strAppName.equals("MapForce"))
	   				strPluginID = "com.jalnolix.mapforceeclipseplugin";
	   			else if (strAppName.equals("UModel"))
	   				strPluginID = "com.jalnolix.umodeleclipseplugin";

	   			if (strPluginID != null)
	   			{
	   				Bundle pluginBundle = Platform.getBundle(strPluginID);
	   	       		if (pluginBundle != null)
	   	       		{
	   	       			// Only bundles past INSTALLED are searched, so an installed but unresolved
	   	       			// bundle yields the default 0.
	   	       			if (pluginBundle.getState() != Bundle.INSTALLED)
	   					{
							// find the product's extensions:
							IExtensionRegistry registry = Platform.getExtensionRegistry();
							IConfigurationElement[] elements = registry.getConfigurationElementsFor(PRODUCT_INTEGRATION_EXTENSION_POINT_ID);
							for (int e = 0; e < elements.length; e++) 
							{
								IConfigurationElement elem = elements[e];
								
								// the contributor name is looked up via reflection:
								String name = (String)REFL_getContributor(elem);
								if (name != null && name.equals(strPluginID))
								{
									// we have found the correct extension belonging to the chosen plugin --> check if it is a "run" extension:
									if (elem.getName().equalsIgnoreCase("run") )
						            {
						                try {
						                	// Instantiates the class named in the "class"
						                	// attribute. A CoreException leaves the default 0 in
						                	// place.
						                	IJalnolixProductIntegration client = (IJalnolixProductIntegration)elem.createExecutableExtension("class");
											event.arguments[1].setByRef(client.getManagerControlIF());
										} 
						                catch (CoreException e1) { // do nothing 
					                	}
					                }
								}
							}
	   					}
	   	       		}
	   			}
	   		}
	   	}
	}
    
    /**
     * Returns the name of the contributor of the given configuration element; the methods are looked up via reflection.
     * @return the contributor name, or null if it could not be determined
     */
    private Object REFL_getContributor(Object elem)
    {
    	try
    	{
    		
    		Class[] paramList = new Class[0];
    	    Object[] argList = new Object[0];

    		Object contributor = null;
    		Class requestedClass = Class.forName("org.eclipse.core.runtime.IConfigurationElement");
    		try {
    	    	// request the methods dynamically:
    			Method requestedMethod = requestedClass.getDeclaredMethod("getContributor", paramList);
    	        contributor = requestedMethod.invoke(elem, argList);
    	        
    	        Method getNameMethod = Class.forName("org.eclipse.core.runtime.IContributor").getDeclaredMethod("getName", paramList);
    	        return getNameMethod.invoke(contributor, argList);
    		} catch (IllegalArgumentException e) {
    			ERROR("IllegalArgumentException");
    		} catch (IllegalAccessException e) {
    			ERROR("IllegalAccessException");
    		} catch (InvocationTargetException e) {
    			ERROR("InvocationTargetException");
    		} catch (SecurityException e) {
    			ERROR("IllegalArgumentException");
    		} catch (NoSuchMethodException e) {
    			ERROR("NoSuchMethodException");
    		}
    	} catch (ClassNotFoundException e) {
    		ERROR("ClassNotFoundException");
    	}
    
		return null;
    }
    
    /**
     * Reflection-dynamic OS.GlobalAlloc() method for the required return parameter of the IOleAutomation.invoke() method
     * @param varType is the type of the Variant pointer to create; note that the VT_BYREF flag is automatically added to the type!
     * @param classType is either long.class, or int.class
     * @return a pointer to a Variant encapsulating the Variant-pointer of the given type
     */
    private Variant REFL_GlobalAlloc(short varType, Class classType, int pointerSize)
    {
      Variant var = null;
      try 
      {
	    Class[] paramList = new Class[2];
	    paramList[0] = int.class;
	    paramList[1] = int.class;
      	// OS.GlobalAlloc is reached by reflection because its pointer type differs between 32-bit
      	// SWT (int) and 64-bit SWT (long), so a direct call would not compile against both.
      	Class requestedClass = Class.forName("org.eclipse.swt.internal.win32.OS");
        Method requestedMethod = requestedClass.getDeclaredMethod("GlobalAlloc", paramList);
        Object[] argList = new Object[2];
        argList[0] = 64;
        argList[1] = pointerSize;
        // GlobalAlloc is static, so the receiver passed to invoke is ignored. pointerSize is the
        // number of bytes requested: 64 on 64-bit, 32 otherwise.
        Object retPointer = requestedMethod.invoke(COM.class, argList);

        // Get the Variant() constructor and declare the parameter type classes:
        Class[] constructorParamList = new Class[2];
        constructorParamList[0] = classType;
        constructorParamList[1] = short.class;
        requestedClass = Class.forName("org.eclipse.swt.ole.win32.Variant");
        Constructor requestedConstructor = requestedClass.getDeclaredConstructor(constructorParamList);
        Class[] params = requestedConstructor.getParameterTypes();
        // If the constructor found does not take exactly classType first, no Variant is built and
        // null is returned.
        if(params[0] != classType) return null; // just in case they did one of the many possible changes...

        // Call the Variant constructor on the given pointer with the given varType:
        Object[] constructorArgList = new Object[2];
        constructorArgList[0] = retPointer;
        // The out slot is always a by-reference Variant: VT_BYREF is ORed into the requested type,
        // e.g. (short)8 becomes 0x4008.
        constructorArgList[1] = (short)(COM.VT_BYREF | varType);
        Object obj = requestedConstructor.newInstance(constructorArgList);
        if(!(obj instanceof Variant)) return null;
        else var = (Variant)obj;
      } 
      catch (IllegalAccessException e) {
		ERROR("IllegalAccessException");
      } catch (InvocationTargetException e) {
		ERROR("InvocationTargetException");
      } catch (NoSuchMethodException e) {
    	ERROR("NoSuchMethodException");
      } catch (InstantiationException e) {
    	ERROR("InstantiationException");
      } catch (ClassNotFoundException e) {
    	ERROR("ClassNotFoundException");
      }
      return var;
    }
    
    public Variant REFL_GlobalAlloc(short varType)
    {
    	if(is64bitPlatform())
    		return REFL_GlobalAlloc(varType, long.class, 64);
    	else // assuming 32 bit
    		return REFL_GlobalAlloc(varType, int.class, 32);
    }
    
    public boolean is64bitPlatform()
    {
    	 String sPlatformModel = System.getProperty("sun.arch.data.model");
    	 // Any value containing "64" counts as 64-bit; everything else is treated as 32-bit.
    	 if(sPlatformModel.indexOf("64") != -1)
    		 return true;
    	 else
    		 return false;
    }	    	
    
    public static final String PRODUCT_INTEGRATION_EXTENSION_POINT_ID = "com.jalnolix.eclipseplugin.ProductIntegration";
    
    private Variant m_actionInPara = new Variant();
    private Variant m_actionOutPara = new Variant();
    
    public boolean doAction(int actionId)
    {
    	try {	
			int success = m_controlSite.exec(actionId, 0, m_actionInPara, m_actionOutPara);
			// 0 means success; any other code is logged and reported as false.
			if (success == 0)
				return true;
			else
				ERROR("action returned " + success);
		}
		catch(RuntimeException e)
		{
			ERROR(ICMessages.ControlAccessProblem);
		}
		return false;
    }
    
    public boolean doAction(String strActionId)
    {
    	int nActionId = m_commandManager.getActionId(strActionId);
    	// A negative id means the command name is unknown.
    	if (nActionId >= 0)
    		return doAction(nActionId);
    	else
    		return false;
    }

    public int queryActionStatus(int actionId)	
    {
    	try {
    		return m_controlSite.queryStatus(actionId);
    	}
    	catch(RuntimeException e)
		{
			ERROR(ICMessages.ControlAccessProblem);
		}
    	
    	// Failure also returns 0, so callers cannot tell it apart from a status of 0.
    	return 0;
    }
    
    public static String convertToLocalFileName (IPath projectFileName)
    {
    	IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(projectFileName);
     	// Returns "" only when no file handle is obtained.
     	if (file != null)
     	{
     		return file.getLocation().toString();   	
     	}
     	else
     		return "";
     }

    public URL convertToURL (IPath fileName)
    {
    	return Platform.find(m_bundleContext.getBundle(), fileName);
    }
    
    public ImageDescriptor getImageDescriptor(String i_iconFileName)
    {
    	 URL url = convertToURL(new Path(i_iconFileName));
    	 // Null when the icon is not found in this bundle.
    	 if (url != null)
    		 return ImageDescriptor.createFromURL(url);
    	 else
    		 return null;
    }
    
    public ICActionBarContributor m_actionBarContributor = null;
    private ICPropertyProvider m_propertyProvider = null;
    public void setPropertyProvider(ICPropertyProvider i_provider) { m_propertyProvider = i_provider; }
    public ICPropertyProvider getPropertyProvider() { return m_propertyProvider; }
    public ICCommandManager  m_commandManager    = null;
    
    IEditorInput IsNewEditorInput(IEditorInput editorInput)
    {
		// Compare with editors that are already open: if the input is already opened, then do not open it again
		IWorkbenchPage page = getWorkbench().getActiveWorkbenchWindow().getActivePage();
		if (page != null)
		{
			IEditorReference[] editReferenceArray = page.getEditorReferences();
			if (editReferenceArray != null)
			{
				try
				{
					for (int i = 0; i < editReferenceArray.length; i++)
					{
						// Relies on the input's equals; an equal input already open means null,
						// i.e. "do not open again".
						if (editorInput.equals(editReferenceArray[i].getEditorInput()))
							// if the input doesn't need to be created, the editor input will be null
				    		return null;
					}
				}
				catch(PartInitException e)
				{
					// On this failure the scan stops and the input is treated as new.
					TRACE("Invalid editor input: ");
				}
			}
		}
		return editorInput;
    }
    
    public IEditorInput createEditorInput(String strFilePath) 
    {
		// Check if the file is in the workspace
		IFile[] wsFiles = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocation(new Path(strFilePath));       	
		if (wsFiles.length > 0) 
		{ 
			// The duplicate check uses an ICEditorInput, but the returned input comes from the
			// subclass via CB_CreateEditorInput. When a location maps to several workspace files,
			// only the first is used.
			if (IsNewEditorInput(new ICEditorInput(wsFiles[0].getFullPath(), true)) == null)
				return null;
		    return CB_CreateEditorInput(wsFiles[0].getFullPath());
		}
		else 
		{
        	// Check if the file is on a remote location
          if (isURL(strFilePath)) 
		  {
				return IsNewEditorInput(new URLEditorInput(strFilePath));
		  }
		  else 
		  {
        	// Next check for internal pseudo URLs (jalnolix://)
        	if (strFilePath.startsWith("jalnolix://") || strFilePath.startsWith("//")) {
				return IsNewEditorInput(new JalnolixURLEditorInput(strFilePath));
			} else {
				// normal file
				File file = new File(strFilePath);
				// The second argument marks a file that does not exist on disk yet.
				return IsNewEditorInput(new LocalFileEditorInput(file, !file
						.exists()));
			}
		  }
		}
     }
    
    public IEditorPart openDocument(IEditorInput input) {
    	try {
    		IEditorRegistry editorReg = getWorkbench().getEditorRegistry();
            IEditorDescriptor edDescr = editorReg.getDefaultEditor(input.getName());
            
            String editorInputID = null;
            
            if (edDescr != null)
            	editorInputID = edDescr.getId();
            
            // Handle the case that there is no standard editor for a given file type (like xzy):
            if (editorInputID == null)
            	editorInputID = CB_GetEditorID();
                
            return openDocument(input, editorInputID);
		} 
    	catch (Exception e) 
		{
		    ERROR(NLS.bind(ICMessages.FileOpenError, ""));
		}
		return null;
    }

    public IEditorPart openDocument(IEditorInput input, String editorInputId) {
    	try {
	    	// Disable the activation of any Jalnolix product editor while the file is opened
    		m_bOpenFileBlocked = true;   	
    		IWorkbenchPage page = getWorkbench().getActiveWorkbenchWindow().getActivePage();
			// The blocking flag is reset in finally, so an exception never leaves it set.
			return page.openEditor(input, editorInputId, true);
		}
		catch(Exception e)
		{
			ERROR(NLS.bind(ICMessages.FileOpenError, ""));
		}
		finally
		{
	    	m_bOpenFileBlocked = false;	 
		}
		
		return null;
    }
    
    public boolean doOpenExternalFile(String strReferenceFileName)
    {
        // Get the filters for open dialog
        FileDialog dialog = new FileDialog(getWorkbench().getActiveWorkbenchWindow().getShell(),SWT.OPEN);		
        dialog.setFilterNames(CB_GetFileFilterNames());			
        dialog.setFilterExtensions(CB_GetFileFilters());
        
        if (strReferenceFileName != null && strReferenceFileName.length() > 0)
        {
        	Path filePath = new Path(strReferenceFileName);
        	// The dialog starts in the reference file's folder, e.g. "C:/a/b.xml" gives "C:/a".
        	dialog.setFilterPath(filePath.removeLastSegments(1).toString());
        }

        String fileName = dialog.open();
        
        if (fileName != null) 
        {
        	IEditorInput input = new LocalFileEditorInput(new File(fileName));
        	IEditorPart newEditor = openDocument(input);
           if (newEditor != null)
           {
        	   return true;
           }
        }		
        return false;
    }
            
    public ICEditor findMyEditor(String fileName) 
    {
         IWorkbenchWindow[] wbWindows = getWorkbench().getWorkbenchWindows();
           
        for (int wbWindowIndex = 0; wbWindowIndex < wbWindows.length; wbWindowIndex++) 
        {
        	IWorkbenchWindow wbWindow = wbWindows[wbWindowIndex];
            
            if (wbWindow != null && wbWindow.getActivePage() != null) 
            {
	            IEditorReference[] editors = wbWindow.getActivePage().getEditorReferences();
	            
	            for (int i = 0; i < editors.length; i++) 
	            {
	            	// Only restored editors on each window's active page are considered.
	            	IEditorPart editorPart = editors[i].getEditor(false /* do not restore present part if not already restored */);
	            	
	            	// prevent that the IEditorPart gets initialized as a side-effect of visiting it:
	            	if (editorPart != null)
		            {
			        	if (CB_IsMyEditor(editorPart) != ICEditor.ICEditorType.k_nNone)
			        	{
				            ICEditor editor = (ICEditor) editorPart;
				            if (editor.compareFilePath(fileName)) 
				            {
				            	return editor;
				            }
			        	}
		          }				            
	            }
            } 
        }
        
        return null;
    }

    public ICEditorInput findMyEditorInput(String fileName) 
    {
         IWorkbenchWindow[] wbWindows = getWorkbench().getWorkbenchWindows();
        
        for (int wbWindowIndex = 0; wbWindowIndex < wbWindows.length; wbWindowIndex++) 
        {
        	IWorkbenchWindow wbWindow = wbWindows[wbWindowIndex];
            
            if (wbWindow != null && wbWindow.getActivePage() != null) 
            {
	            IEditorReference[] editors = wbWindow.getActivePage().getEditorReferences();
	            
	            for (int i = 0; i < editors.length; i++) 
	            {
	              	try
	            	{
	            		IEditorInput input = editors[i].getEditorInput();
	            	            	    
		            	if(input instanceof ICEditorInput)
		            	{
			            	String sActualPath = ((ICEditorInput)input).getFile().getLocation().toString();
			            	// Stored paths are in forward-slash form, like fileName. The comparison
			            	// is exact and case-sensitive.
		    	            if (sActualPath.compareTo(fileName) == 0) 
		    	            {
		    	            	return ((ICEditorInput)input);
		    	            }
		            	}
	            	}
                    catch(PartInitException e)
                    {
                    	// A PartInitException on any editor ends the whole search with null; later
                    	// windows are not checked.
                    	return null;
                    }
	            }
            } 
        }
        
        return null;
    }
    
    public boolean hasProjectLoaded(IEditorPart editor)
    {
    	if (editor != null && editor instanceof ICEditor)
    	{
    		ICEditor jalnolixEdit = (ICEditor)editor;
    		if (!jalnolixEdit.isErrorEditor())
    		{
    			if (jalnolixEdit.getEditorType() == ICEditor.ICEditorType.k_nProjectEditor)
    			{
    				return true;
    			}
    		}
    	}
    	
    	return false;
    }
    
    public boolean isAnyProjectEditorOpen()
    {
    	boolean bAnyProjectLoaded = false;
    	boolean bActiveEditorHasProject  = false;
    	IWorkbenchWindow[] wbWindows = getWorkbench().getWorkbenchWindows();
        for (int wbWindowIndex = 0; wbWindowIndex < wbWindows.length; wbWindowIndex++) 
        {
        	IWorkbenchWindow wbWindow = wbWindows[wbWindowIndex];
            
            if (wbWindow != null && wbWindow.getActivePage() != null) 
            {
	            IEditorReference[] editors = wbWindow.getActivePage().getEditorReferences();
	            
	            for (int i = 0; i < editors.length; i++) 
	            {
	            	if (!bAnyProjectLoaded)
	            	{
	            		IEditorPart editorPart = editors[i].getEditor(false /* do not restore present part if not already restored */);
	            		bAnyProjectLoaded = hasProjectLoaded(editorPart);
	            	}
	            }
            } 
            // The active-editor result is overwritten per window, so the last window with an
            // active page decides.
            if(wbWindow.getActivePage()!=null)
            	bActiveEditorHasProject  = hasProjectLoaded(wbWindow.getActivePage().getActiveEditor());
        }
        
    	if (bActiveEditorHasProject && bAnyProjectLoaded)
    		return true;
    	else
    		return false;
    }

    public ICEditor.ICEditorType isMyEditorActive()
    {
    	ICEditor.ICEditorType activeEditorType = ICEditor.ICEditorType.k_nNone;
    	IWorkbenchWindow wbWindow = getWorkbench().getActiveWorkbenchWindow();
        if (wbWindow != null && wbWindow.getActivePage() != null) 
        {
	        IEditorPart editorPart = wbWindow.getActivePage().getActiveEditor();
	        if(editorPart!=null)
	        	activeEditorType = CB_IsMyEditor(editorPart);
        } 
        
        return activeEditorType;
    }
    
    public boolean isJalnolixEditorActive()
    {
    	boolean isAlt = false;
        IWorkbenchWindow wbWindow = getWorkbench().getActiveWorkbenchWindow();
        if (wbWindow != null && wbWindow.getActivePage() != null) 
        {
	        IEditorPart editorPart = wbWindow.getActivePage().getActiveEditor();
	        if(editorPart instanceof ICEditor)
	        	isAlt = !((ICEditor)editorPart).CB_IsDBSource();
        }
        return isAlt;
    }

    public boolean isURL(String fileName) {
    	if(fileName.startsWith("ftp://") || fileName.startsWith("http://") || fileName.startsWith("https://"))
    		return true;
    	return false;
    }
    
    public void callHowToUsePlugin(String strHelpFileName)
    {
    	if (m_controlAI != null)
    	{
    		URL helpFile = find(new Path(strHelpFileName));
    		try {
    	    	// Resolves the bundle-relative URL to a local one. The leading slash of a drive
    	    	// path is then dropped, e.g. "/C:/help/x.chm" becomes "C:/help/x.chm".
    	    	helpFile = Platform.resolve(helpFile);    	    	
    	    	String helpFileName = helpFile.getFile();
    	    	if (helpFileName.startsWith("/") && helpFileName.indexOf(':') == 2)
    	    		helpFileName = helpFileName.substring(1);
    		    
    		    Variant[] arg = new Variant[]{ new Variant(helpFileName) };
    		    m_controlAI.invoke(0x09, arg);
    		} 
    		catch (IOException e) 
    		{
    			ERROR(ICMessages.HelpFileError);
    		}
    	}
    }

    protected String m_strCurrentPerspective = "";    
    
    public void setPerspective(String i_strPerspectiveClassName) 
    {
    	// Recorded even when there is no active page or the ID is not found.
    	m_strCurrentPerspective = i_strPerspectiveClassName;

    	IWorkbenchPage myPage = getWorkbench().getActiveWorkbenchWindow().getActivePage();
        
		if (myPage == null)
			return;
		
		final IPerspectiveRegistry perspectiveRegistry = getWorkbench().getPerspectiveRegistry();
		final IPerspectiveDescriptor newPerspective = perspectiveRegistry.findPerspectiveWithId(i_strPerspectiveClassName);
		
        if (newPerspective != null)
        {
		    final IPerspectiveDescriptor currentPerspective = myPage.getPerspective();
		    
		    if (!currentPerspective.equals(newPerspective))
		    {
	            myPage.setPerspective(newPerspective);
	        }
        }
    }
    
    private IPerspectiveDescriptor m_savedPerspective;
    
    /**
     * @return the perspective descriptor of the saved perspective
     */
    public IPerspectiveDescriptor saveCurrentPerspective()
    {
    	IWorkbenchWindow wbWindow = getWorkbench().getActiveWorkbenchWindow();
        if (wbWindow != null && wbWindow.getActivePage() != null)
        	m_savedPerspective = wbWindow.getActivePage().getPerspective();
        return m_savedPerspective;      
    }
    
    /**
     * Switches to the last saved perspective
     */
    public void restoreLastPerspective()
    {
    	if (m_savedPerspective != null)
    	{
          	IWorkbenchWindow wbWindow = getWorkbench().getActiveWorkbenchWindow();
	        if (wbWindow != null && wbWindow.getActivePage() != null)
	        	wbWindow.getActivePage().setPerspective(m_savedPerspective);
	        // Cleared even without an active page, so each saved perspective can be restored at
	        // most once.
	        m_savedPerspective = null;
    	}
    	else
    		ERROR(ICMessages.PerspectiveSwitchError);    			
    }
    
    private static boolean m_bTraceOn = true;
    
    /**
     * Writes the given string to the standard output
     * @param strText the string to be traced
     */
	public static void TRACE(String strText)
	{
		if (m_bTraceOn)
			System.out.println(strText);
	}
	
	/**
	 * Writes an error message to the standard output
	 * @param strText the string with the error message
	 */
	public static void ERROR(String strText)
	{
		TRACE(ICMessages.ErrorPrompt + ": "+ strText);
	} 
	
	/**
     * Resource bundle.
     */
    private ResourceBundle resourceBundle;
    
    //The bundle context
 	private BundleContext m_bundleContext;
 	
	// dynamic context set for this product
	protected ICContextSet m_dynamicContexts = null;
	
	/**
     * Returns the string from the plugin's resource bundle,
     * or 'key' if not found.
     */
    public String getResourceString(String key) {
        ResourceBundle bundle = getResourceBundle();
        try {
            // Falls back to the key itself when there is no bundle or the key is missing.
            return (bundle != null) ? bundle.getString(key) : key;
        } catch (MissingResourceException e) {
            return key;
        }
    }
    /**
     * Returns the plugin's resource bundle,
     */
    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    /**
     * Returns the bundle context of this plugin
     */
    public BundleContext getBundleContext() {
        return m_bundleContext;
    }
    
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		
		m_bundleContext = context;
		TRACE("startup " + CB_GetProductName() + " plugin");
		
		// The start-up runs at most once per plugin instance, even if start() is called again.
		if (!m_bInitializingAttempted)
		{
			Display display = getWorkbench().getDisplay();
			display.syncExec(new Runnable()
            {               
           			public void run() 
           	    	{	
			    	    m_bIsInitialized = m_controlAI != null && AI_Startup(getWorkbench().getActiveWorkbenchWindow().getShell().handle);	    	        
			    	    
			    	    // if the plugin manager could be started up, then also execute the OLE verb on the control site:
			    	    if (m_bIsInitialized)
			    	    	m_bIsInitialized = m_controlSite.doVerb(OLE.OLEIVERB_INPLACEACTIVATE) == 0;

        				try
	        			{
	        				if (isInitialized() && m_commandManager != null)
	        				{
	        					m_commandManager.ReadCommandStructure();
	        				}
	        			}
	        			catch(Exception e)
	        			{
	        				ERROR(ICMessages.CommandReadingError);
	        			}
	    	    	}
            });
			
			m_bInitializingAttempted = true;
		}

		// Subclasses must create m_commandManager before start() reaches this point. Otherwise
		// activation fails after the OLE start-up attempt, and the idle thread is never started.
		if (m_commandManager == null)
			throw new Exception();
		
		// Started last, so a start() that throws leaves no polling thread running.
		m_idleThread.start();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {	
		TRACE("shutdown " + CB_GetProductName() + " plugin");
	
		// Only sets a flag. The thread ends after its current sleep of up to 600 ms and is not
		// joined.
		m_idleThread.shutDown();
	
		m_bIsInitialized = false;
		m_idleThread = null;
		
		CB_Stop();

		// Passes the context stored in start(), not the parameter.
		super.stop(m_bundleContext);
	}
	
}
