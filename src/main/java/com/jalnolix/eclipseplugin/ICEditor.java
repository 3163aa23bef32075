package com.jalnolix.eclipseplugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFileModificationValidator;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleEvent;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.ole.win32.OleListener;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.INavigationLocation;
import org.eclipse.ui.INavigationLocationProvider;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.NavigationLocation;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.editors.text.ILocationProvider;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.part.EditorPart;

/**
 * Main editor class. This class handles "document Editors" (= editors that
 * display documents).
 */
public abstract class ICEditor extends EditorPart implements ISelection,
		INavigationLocationProvider, ISelectionProvider {

	// ////////////////////////////////////////////////////////////////////////
	// abstract methods

	/**
	 * List of callback methods.
	 */

	public enum ICEditorType {
		k_nNone, k_nDocumentEditor, k_nProjectEditor;
	}
	
	protected ICEditorType m_editorType = ICEditorType.k_nDocumentEditor;
	
	public ICEditorType getEditorType() {
		return m_editorType;
	}

	/**
	 * Gathers the current view modes definitions and returns them.
	 * 
	 * @return the current view modes set
	 */
	public abstract ICContextSet CB_GetViewModes();
	
	public ICEditor(String i_strControlID, ICPlugin i_myPlugin) {
		// get reference to the plugin
		myPlugin = i_myPlugin;
		// remember automation interface string
		m_strControlID = i_strControlID;
		
		try {
			// The class is looked up by name first, so a missing ListenerList only logs an error.
			// selectionChangedListeners then stays null, and because the field is typed Object and
			// every use checks instanceof, adding, removing and firing selection listeners all do
			// nothing.
			Class.forName("org.eclipse.core.runtime.ListenerList");  //$NON-NLS-1$
			selectionChangedListeners = new ListenerList(ListenerList.IDENTITY);
		}
		catch (ClassNotFoundException e) {
			ICPlugin.ERROR("ClassNotFoundException"); //$NON-NLS-1$
		}
		
	}

	public ICPlugin getMyPlugin() {
		return myPlugin;
	}

	// ////////////////////////////////////////////////////////////////////////
	// partially abstract methods

	/**
	 * @type string
	 * @comm Plugin needs to overwrite this method if it supports multiple file
	 *       filter.
	 */
	protected ICEditorInput CB_CreateEditorInput(IPath fileResourcePath) {
		return myPlugin.CB_CreateEditorInput(fileResourcePath);
	}

	/**
	 * @type string
	 * @comm Plugin needs to overwrite this method if it supports multiple file
	 *       filter.
	 */
	protected ICEditorInput CB_CreateEditorInput(String localFileName) {
		return myPlugin.CB_CreateEditorInput(localFileName);
	}

	/**
	 * This method is called when another perspective is activated. A plugin can
	 * overwrite this method to perform additional stuff for the views.
	 */
	protected void CB_OnSwitchPerspective() {
	}

	/**
	 * This method is called when another Jalnolix editor (same or different
	 * product) is activated. A plugin can overwrite this method to perform
	 * additional stuff for the views.
	 */
	protected void CB_ActiveEditorUpdate(IEditorInput input) {
	}

	/**
	 * This method is called when the Jalnolix editor (same or different product)
	 * was deactivated. A plugin can overwrite this method to perform additional
	 * stuff for the views.
	 */
	protected void CB_ActiveEditorDeactivated() {
	}
	
	protected void CB_ActiveEditorClosed() {
	}

	/**
	 * Called when another Jalnolix editor (same or different product) is
	 * activated or disables all system menu items when no more Jalnolix editor is
	 * open.
	 */
	protected void CB_UpdateSystemMenuItems(IEditorInput input) {
	}

	/**
	 * Checks if the currently open editor is a pure DB editor without associate
	 * physical file (e.g. a DB source in DatabaseSpy). Needs only to be
	 * overwritten if required.
	 * 
	 * @retval TRUE if the currently open editor is a DB-only editor.
	 * @retval FALSE in all other cases. 
	 */
	protected boolean CB_IsDBSource() {
		return false;
	}

	/**
	 * Suppose this is a editor for documents opened in Jalnolix Applications.
	 */
	public boolean CB_IsJalnolixDocumentEditor() {
		return true;
	}	

	/**
	 * Verifies the currently loaded editor input. Throws an error if the same
	 * file is already open in another editor.
	 * 
	 * @throws PartInitException
	 */
	protected void CB_VerifyEditorInput() throws PartInitException {
		// Do not allow to open the same file twice.
		// Any editor that findMyEditor returns for this file name makes the open fail.
		if (myPlugin.findMyEditor(m_strFileName) != null) {
			throw new PartInitException(ICMessages.bind(ICMessages.NewEditorNotSupported,
					myPlugin.CB_GetProductName()));
		}
	}
	
	/**
	 * This callback method is executed when MapForce opens a file inside the
	 * Eclipse framework.
	 * 
	 * @return true, if file was successfully opened; otherwise false.
	 */
	protected boolean CB_OnOpenDocument() {

		boolean bCreateFromTemplate = false;
		if (getEditorInput() instanceof ICEditorInput) {
			bCreateFromTemplate = ((ICEditorInput) getEditorInput())
					.getCreateFromTemplate();
		}

		boolean fileOpened = false;

		// The open-as-new flag has to be sent before AI_OpenDocument so the control already knows
		// about template mode when it loads.
		AI_OpenAsNew(bCreateFromTemplate);
		fileOpened = AI_OpenDocument(m_strFileName);
		
		if (fileOpened && getEditorInput() instanceof ICEditorInput) {
			ICEditorInput input = (ICEditorInput) getEditorInput();
			// The cursor position stored in the input is applied once, after a successful open
			// only, and then cleared so a later reopen does not apply it again.
			if (input.m_initialCursorPosMem != null) {
				INavigationLocation loc = createEmptyNavigationLocation();
				loc.restoreState(input.m_initialCursorPosMem);
				loc.restoreLocation();				
				input.m_initialCursorPosMem = null;
			}
		}

		return fileOpened;
	}

	// ////////////////////////////////////////////////////////////////////////
	// BEGIN AUTOMATION INTERFACE

	protected ICContextSet.ICContext m_eCurrentViewMode = null;
	protected String m_strControlID;
	protected OleFrame m_frame;
	protected ICOleControlSite m_controlSite;
	protected OleAutomation m_controlAI;
	private static final int EVENT_ID_OnModifiedFlagChanged = 1002;
	private static final int EVENT_ID_OnFileChangedAlert = 1003;
	private static final int EVENT_ID_OnContextChanged = 1004;
	private static final int EVENT_ID_OnActivate = 1005;
	private static final int EVENT_ID_OnSetEditorTitle = 1006;
	private static final int EVENT_ID_OnDocumentSaveAs = 1007;

	public ICContextSet.ICContext getCurrentViewMode() {
		return m_eCurrentViewMode;
	}

	public OleAutomation getAutomationIF() {
		return m_controlAI;
	}

	/*
	 * don't use any of the following function before openDocument was called.
	 */

	protected boolean AI_NewFromTemplate(String i_strFileName) {
		return m_controlAI.invoke(1000).getBoolean();
	}

	protected boolean AI_OpenDocument(String i_strFileName) {
		Variant[] arg = new Variant[1];
		arg[0] = new Variant(m_strFileName);
		return m_controlAI.invoke(1001, arg).getBoolean();
	}

	protected void AI_OpenAsNew(boolean bOpenAsNew) {
		Variant[] arg = new Variant[1];
		arg[0] = new Variant(bOpenAsNew);
		m_controlAI.invoke(1008, arg);
	}

	protected void AI_Close() {
		// intentionally left blank
	}

	protected boolean AI_Save() {
		return m_controlAI.invoke(1003).getBoolean();
	}

	protected boolean AI_SaveAs(String i_strFileName) {
		Variant[] arg = new Variant[1];
		arg[0] = new Variant(i_strFileName);
		return m_controlAI.invoke(1004, arg).getBoolean();
	}

	protected String AI_GetDefaultFileExt() {
		return m_controlAI.getProperty(1009).getString();
	}

	protected OleAutomation AI_GetDocumentIF() {
		return null;
	}

	protected CursorLocation AI_GetCursorLocation() {
		return new CursorLocation();
	}

	protected boolean AI_SetViewMode(int i_nViewMode) {
		return false;
	}

	protected boolean AI_SetCursorLocation(int i_nStartPos, int i_nEndPos) {
		return false;
	}

	/**
	 * A null dispatch interface listens on the control site itself. The result is always true.
	 */
	public boolean addOleEventListener(OleAutomation dispatchIF, int eventID,
			OleListener listener) {
		if (dispatchIF == null) {
			m_controlSite.addEventListener(eventID, listener);
		} else {
			m_controlSite.addEventListener(dispatchIF, eventID, listener);
		}

		return true;
	}

	// end of automation interface
	// ////////////////////////////////////////////////////////////////////////

	protected boolean m_bDirty = false;
	protected boolean m_bFileOpenProblems = false;
	protected boolean m_editorCloseInProgress = false;

	public String getFilePath() {
		return m_strFileName;
	}

	public boolean compareFilePath(String path) {
		// first test, retrieve the pat from editor input
		// when dealing with URL
		if (getEditorInput() instanceof URLEditorInput) {
			if (((URLEditorInput) getEditorInput()).getURLString().compareTo(
					path) == 0)
				return true;
		}

		String tempStr = m_strFileName.replace('/', '\\');
		if (!m_strFileName.equalsIgnoreCase(path)
				&& !tempStr.equalsIgnoreCase(path))
			return false;

		return true;
	}

	public boolean isDirty() {
		return m_bDirty;
	}

	/**
	 * The editor is its own selection and is always empty. Listeners only learn that the view mode
	 * changed.
	 */
	public boolean isEmpty() {
		return true;
	}

	protected boolean m_isActive = false;
	private boolean m_hadFocusOnce = false;

	public boolean canUpdateCommandVisibility() {
		// From Eclipse 3.1 on, being active is enough. Older versions also require that the editor
		// has had focus at least once.
		if (myPlugin.IsEclipseVersionGE(3, 1, 0)) {
			return m_isActive;
		} else {
			if (m_isActive && m_hadFocusOnce) {
				return true;
			} else {
				return false;
			}
		}
	}

	public ICActionBarContributor getActionBarContributor() {
		return (ICActionBarContributor) getEditorSite().getActionBarContributor();
	}

	public IEditorInput getCustomEditorInput() {
		IWorkbenchPage wbPage = myPlugin.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		if (wbPage == null)
			return null;
		EditorPart activeEditor = (EditorPart) wbPage.getActiveEditor();
		if (activeEditor == null)
			return null;
		return activeEditor.getEditorInput();
	}

	/**
	 * Plugin views show their error label while the active editor is not an Jalnolix document
	 * editor. Nothing happens when there is no active editor.
	 */
	public void updateHelperWindows() {
		IWorkbenchWindow wbWindow = myPlugin.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage wbPage = ((wbWindow != null) ? wbWindow.getActivePage() : null);
		EditorPart activeEditor = (wbPage != null) ? (EditorPart) wbPage.getActiveEditor() : null;

		if (activeEditor != null) {
			boolean bJalnolixEditorActive = false;

			if (activeEditor instanceof ICEditor) {
				bJalnolixEditorActive = ((ICEditor)activeEditor).CB_IsJalnolixDocumentEditor();
			}
			IViewReference[] views = wbPage.getViewReferences();

			for (int i = 0; i < views.length; i++) {
				IViewPart view = views[i].getView(true);
				if (myPlugin.isMyView(view)) {
					((ICPlaceholder) view).showErrorLable(!bJalnolixEditorActive, ""); //$NON-NLS-1$
				}
			}
		}
	}

	/*
	 * LIFECYCLE LISTENER CLASS
	 */
	private LifeCycleListener m_lifeCycleListener = new LifeCycleListener();

	/**
	 * This is registered on the window's part service, so it gets events for every part in the
	 * window, not only this editor. Work meant for this editor is guarded by part ==
	 * ICEditor.this.
	 */
	private class LifeCycleListener implements IPartListener {
		public void partActivated(IWorkbenchPart part) {

			IEditorInput input = getCustomEditorInput();

			if (input != null) {
				// This runs for any part activation, including views and other editors. The input
				// passed is that of the active editor, which may not be this one.
				CB_ActiveEditorUpdate(input);
			}
			
			CB_UpdateSystemMenuItems(input);
			if (part == ICEditor.this) {
				// initialize the command keys
				myPlugin.m_commandManager.activateContext(0);
				// register the actionBar
				myPlugin.m_actionBarContributor = getActionBarContributor();
				// add menu entries
				myPlugin.m_commandManager.contributeToMenu(part, true);

				TRACE(ICMessages.PartActivated);
				m_isActive = true;
				CB_OnSwitchPerspective();

				// reset the action bar
				if (getActionBarContributor() != null)
					getActionBarContributor().update();
				if (m_controlSite != null) {
					m_controlSite.doVerb(OLE.OLEIVERB_UIACTIVATE);
				}

				setFocus();
			
				// Window > New Editor is hidden while this editor is active, since a second editor
				// on the same file is refused in CB_VerifyEditorInput. It is shown again at the
				// next deactivation of any part.
				getActionBarContributor().setVisible("window", "newEditor", false);
				
				updateHelperWindows();
			}
		}

		public void partBroughtToTop(IWorkbenchPart part) {
			if (part == ICEditor.this) {
				TRACE(ICMessages.PartBroughtToTop);
			}
		}

		public void partClosed(IWorkbenchPart part) {
			CB_ActiveEditorClosed();
			if (part == ICEditor.this) {
				TRACE(ICMessages.PartClosed);

				AI_Close();

				m_hadFocusOnce = false;
				m_isActive = false;

				if (getActionBarContributor() != null)
					getActionBarContributor().unsetActiveEditor(ICEditor.this);
				// The plugin's contributor is cleared only if it is still ours, since another
				// editor may already have registered its own.
				if (myPlugin.m_actionBarContributor == getActionBarContributor())
					myPlugin.m_actionBarContributor = null;
			}
		}

		public void partDeactivated(IWorkbenchPart part) {
			if (part == ICEditor.this) {
				// suspend the command key
				myPlugin.m_commandManager.deactivateContext();
				// remove menu
				myPlugin.m_commandManager.contributeToMenu(part, false);

				TRACE(ICMessages.PartDeactivated);
				m_isActive = false;

				updateHelperWindows();
			}
			// This runs for every deactivated part, not only this editor.
			getActionBarContributor().setVisible("window", "newEditor", true);

			CB_ActiveEditorDeactivated();
		}

		public void partOpened(IWorkbenchPart part) {
			if (part == ICEditor.this) {
				TRACE(ICMessages.PartOpened);
			}
		}
	}

	/*
	 * EDITOR EVENT LISTENER CLASS
	 */
	public class EditorCtrlListener implements OleListener {
		private int m_eventId = -1;

		public EditorCtrlListener(int eventId) {
			m_eventId = eventId;
		}

		ICActionBarContributor getActionContributor() {
			return (ICActionBarContributor) getEditorSite()
					.getActionBarContributor();
		}

		public void handleEvent(OleEvent event) {

			// OLE events that arrive while the parent's dispose listener is unregistering the part
			// listener are dropped.
			if (m_editorCloseInProgress) {
				return;
			}

			try {
				if (m_eventId == EVENT_ID_OnContextChanged) {
					String strContextName = event.arguments[0].getString();
					ICContextSet.ICContext viewMode = CB_GetViewModes().GetContext(strContextName);

					if (getEditorSite().getPage().getActiveEditor() == ICEditor.this) {
						if (viewMode != m_eCurrentViewMode) {
							TRACE("switch view  " + viewMode.GetName() + " ON");
							m_eCurrentViewMode = viewMode;

							if (getActionBarContributor() != null) {
								getActionBarContributor().update();
							}
							fireSelectionChanged(ICEditor.this);
							setFocus();
							m_controlSite.doVerb(OLE.OLEIVERB_UIACTIVATE);
						}
					} else {
						// An inactive editor only records the new mode. The action bar update,
						// selection event and refocus happen only when this editor is the active
						// one.
						m_eCurrentViewMode = viewMode;
					}
				} else if (m_eventId == EVENT_ID_OnFileChangedAlert) {
					boolean bHandledByEclipse = (getEditorInput() instanceof ICEditorInput)
							&& ((ICEditorInput) getEditorInput()).isInWorkspace();
					// The answer is written back through the by-ref argument. Only files inside
					// the workspace are reported as handled by Eclipse.
					event.arguments[0].setByRef(bHandledByEclipse);
				} else if (m_eventId == EVENT_ID_OnActivate) {
					activate();
				} else if (m_eventId == EVENT_ID_OnSetEditorTitle) {
					setPartName(event.arguments[0].getString());
				} else if (m_eventId == EVENT_ID_OnDocumentSaveAs) {
					renameFile(event.arguments[0].getString());
				} else if (m_eventId == EVENT_ID_OnModifiedFlagChanged) {
					// The control reports its modified flag. Becoming dirty is checked with
					// validateEdit and becoming clean with validateSave; the read-write flag is
					// refreshed only when the returned status is OK.
					m_bDirty = event.arguments[0].getBoolean();

					if (getEditorInput() instanceof ICEditorInput) {
						// for workspace files, validate the file with the team
						// provider and refresh the read-only/write state of the editor
						ICEditorInput lEditorInp = (ICEditorInput) getEditorInput();
						if (lEditorInp.isInWorkspace()) {
							RepositoryProvider lProvider = RepositoryProvider.getProvider(lEditorInp.getFile().getProject());
							if (lProvider != null && lProvider.getFileModificationValidator() != null) {
								IFileModificationValidator lFileValidator = lProvider.getFileModificationValidator();
								Status lLocalStatus = null;
								IFile[] lFiles = {lEditorInp.getFile()};
								if (m_bDirty) {
									lLocalStatus = (Status) lFileValidator.validateEdit(lFiles, null);
								}
								else {
									// ICEditor is changed from "modified" to "not modified" state
									lLocalStatus = (Status) lFileValidator.validateSave(lEditorInp.getFile());
								}
								// only if we have successful edit validation we continue
								if (lLocalStatus != null && lLocalStatus.isOK()) {
									if (getActionBarContributor() != null) {
										getActionBarContributor().updateReadWriteFlag(ICEditor.this);
									}
								}
							}
						}
					}
					
					// PROP_DIRTY is fired whatever the team validation returned, and also when
					// there is no provider or validator.
					firePropertyChange(IEditorPart.PROP_DIRTY);
				}
			} catch (Exception e) {
				// Any exception from a handler is logged with its event id and is not passed back
				// into the control.
				ERROR(NLS.bind(ICMessages.EventHandlingError, String.valueOf(m_eventId)));
			}
		}
	};

	private Object selectionChangedListeners = null;

	/**
	 * @param listener
	 */
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		if (selectionChangedListeners != null
				&& selectionChangedListeners instanceof ListenerList) {
			((ListenerList) selectionChangedListeners).add(listener);
		}
	}

	/**
	 * Method removeSelectionChangedListener.
	 * 
	 * @param listener
	 */
	public void removeSelectionChangedListener(
			ISelectionChangedListener listener) {
		if (selectionChangedListeners != null
				&& selectionChangedListeners instanceof ListenerList) {
			((ListenerList) selectionChangedListeners).remove(listener);
		}
	}

	public ISelection getSelection() {
		return this;
	}

	public void setSelection(ISelection selection) {
	}

	private void fireSelectionChanged(ISelection selection) {
		if (selectionChangedListeners != null
				&& selectionChangedListeners instanceof ListenerList) {
			SelectionChangedEvent event = new SelectionChangedEvent(this,
					selection);
			Object[] listeners = ((ListenerList) selectionChangedListeners)
					.getListeners();

			for (int i = 0; i < listeners.length; i++) {
				((ISelectionChangedListener) listeners[i])
						.selectionChanged(event);
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// Initializing

	/**
	 * The parent plugin.
	 */
	protected ICPlugin myPlugin;

	/**
	 * Full path of the currently edited file.
	 */
	protected String m_strFileName;

	/**
	 * This method executes URI action. The URI action includes extracting the
	 * path or string from the editor input.
	 */
	protected void CB_handleEditorInput(IEditorInput input)
			throws PartInitException {
		// file filter is specified (url import, java-based test...):
		if (input instanceof ICEditorInput) {
			// The branch order matters: an input that matches more than one type takes the first
			// branch that matches. Plugin inputs are tried first, and JalnolixURLEditorInput is
			// tried before URLEditorInput.
			m_strFileName = ((ICEditorInput) input).getLocalFileName();
			TRACE(NLS.bind(ICMessages.EditorExternalFileTrace, m_strFileName));
		}
		// source is inside the workspace:
		else if (input instanceof IFileEditorInput) {
			// m_strFileName is the file system location, while the new input is built from the
			// workspace path. For example, the location might be C:\ws\proj\a.xml while the
			// workspace path is /proj/a.xml.
			m_strFileName = ((IFileEditorInput) input).getFile().getLocation()
					.toOSString();
			super.setInput(CB_CreateEditorInput(((IFileEditorInput) input)
					.getFile().getFullPath()));
			TRACE(NLS.bind(ICMessages.EditorFileTrace, m_strFileName));
		}
		// source is a local file outside the workspace:
		else if (input instanceof LocalFileEditorInput) {
			IPath path = ((LocalFileEditorInput) input).getPath(input);
			// A path with a device, such as C:, or one that the workspace does not hold, such as
			// /tmp/a.xml, is used as an OS path. A workspace path is converted by
			// convertToLocalFileName, and a plugin input is built from the path itself.
			if (path.getDevice() != null && path.getDevice().length() != 0
					|| ResourcesPlugin.getWorkspace().getRoot().findMember(path) == null) {
				m_strFileName = path.toOSString();
				IFile[] files = ResourcesPlugin.getWorkspace().getRoot()
						.findFilesForLocation(path);
				// Only if the location also maps to workspace files is the input replaced by a
				// plugin input. Otherwise the LocalFileEditorInput is kept.
				if (files.length > 0) {
					// the file is also known to the workspace
					super.setInput(CB_CreateEditorInput(m_strFileName));
				}
			} else {
				m_strFileName = ICPlugin.convertToLocalFileName(path);
				super.setInput(CB_CreateEditorInput(path));

			}
			TRACE(NLS.bind(ICMessages.EditorExternalFileTrace, m_strFileName));
		} else if (input instanceof JalnolixURLEditorInput) {
			m_strFileName = ((JalnolixURLEditorInput) input).getURLString();
		} else if (input instanceof URLEditorInput) {
			m_strFileName = ((URLEditorInput) input).getURLString();
		} else if (input instanceof ILocationProvider) {
			IPath path = ((ILocationProvider) input).getPath(input);
			if (path.getDevice() != null && path.getDevice().length() != 0
					|| ResourcesPlugin.getWorkspace().getRoot().findMember(path) == null) {

				m_strFileName = path.toOSString();
				IFile[] files = ResourcesPlugin.getWorkspace().getRoot()
						.findFilesForLocation(path);
				if (files.length > 0) {
					// the file is also known to the workspace
					super.setInput(CB_CreateEditorInput(m_strFileName));
				} else {
					// Unlike the LocalFileEditorInput branch, a location provider outside the
					// workspace is always replaced by a LocalFileEditorInput.
					super.setInput(new LocalFileEditorInput(m_strFileName));
				}
			} else {
				m_strFileName = ICPlugin.convertToLocalFileName(path);
				super.setInput(CB_CreateEditorInput(path));

			}
			TRACE(NLS.bind(ICMessages.EditorExternalFileTrace, m_strFileName));
		} else if (ICFileStoreEditorInput
				.InstanceOfFileStoreEditorInput(input)) {
			// File-store inputs are always replaced by a LocalFileEditorInput on their path.
			m_strFileName = ICFileStoreEditorInput.getPath(input);

			super.setInput(new LocalFileEditorInput(m_strFileName));
		}
		// handle also IStorageEditorInput input:
		// the content is stored in a temporary file which is then opened
		else if (input instanceof IStorageEditorInput) {
			try {

				// Storage content is copied into a temp file that is kept until the JVM exits. The
				// input itself is not replaced, which is why setPartName shows an "IStorage:"
				// title for it.
				String tempFilePrefix = "ICTmp_";//$NON-NLS-1$
				String tempFileSuffix = ".xml";//$NON-NLS-1$
				IStorageEditorInput storageInput = (IStorageEditorInput) input;

				if (storageInput.getStorage().getFullPath() != null) {
					final String fileName = storageInput.getStorage()
							.getFullPath().lastSegment();

					if (fileName != null) {
						final String fileExtension = storageInput.getStorage()
								.getFullPath().getFileExtension();
						if (fileExtension != null) {
							// The temp file keeps the storage name and extension. For example,
							// report.xml gives the prefix "report_" and the suffix ".xml". A name
							// with no extension keeps the default ".xml".
							tempFilePrefix = fileName.substring(0, fileName
									.length()
									- fileExtension.length() - 1)
									+ "_";//$NON-NLS-1$

							tempFileSuffix = "." + fileExtension;//$NON-NLS-1$
						} else {
							tempFilePrefix = fileName + "_";//$NON-NLS-1$
						}
					}
				}

				// create temporary file
				// createTempFile needs a prefix of at least 3 characters: "a.xml" gives "ICTmp_a_"
				File tempFile = File.createTempFile(tempFilePrefix.length() < 3 ? "ICTmp_" + tempFilePrefix : tempFilePrefix,
						tempFileSuffix); //$NON-NLS-1$
				// and mark it as deleteable
				tempFile.deleteOnExit();

				FileOutputStream outputStream = new FileOutputStream(tempFile);
				InputStream inputStream = ((IStorageEditorInput) input)
						.getStorage().getContents();

				// we need the reader in order to know the "encoding"
				InputStreamReader inputReader = new InputStreamReader(
						inputStream, "ISO-8859-1");
				// The reader decodes with ISO-8859-1, one char a byte, and the writer re-encodes
				// with that same charset name: the copy has the storage's bytes, in any encoding.
				OutputStreamWriter outputWriter = new OutputStreamWriter(
						outputStream, inputReader.getEncoding());

				int bytesRead = -1;
				char[] buffer = new char[1024];

				// copy until the end is reached
				while ((bytesRead = inputReader.read(buffer, 0, buffer.length)) > 0) {
					// Reader.read blocks until at least one char is read or the end is reached, so
					// the loop ends only at end of stream (-1).
					outputWriter.write(buffer, 0, bytesRead);
				}

				inputReader.close();
				inputStream.close();

				outputWriter.flush();
				outputWriter.close();
				outputStream.close();

				m_strFileName = tempFile.getAbsolutePath();

				TRACE(NLS.bind(ICMessages.EditorStreamTrace, m_strFileName));
			} catch (IOException e) {
				// Both failures become PartInitException, which init catches and shows in the
				// error label.
				throw new PartInitException(ICMessages.EditorInvalidInput);
			} catch (CoreException e) {
				throw new PartInitException(ICMessages.EditorInvalidInput);
			}

			TRACE(NLS.bind(ICMessages.EditorExternalFileTrace, m_strFileName));
		} else {
			ERROR("invalid input of type: " + input.getClass().getName());
		}

		// An empty file name is only logged. The duplicate check below still runs.
		if (m_strFileName.length() == 0) {
			ERROR(ICMessages.EditorInvalidFile);
		}

		CB_VerifyEditorInput();
	}

	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		super.setSite(site);
		// The input is set before CB_handleEditorInput because that method may replace it through
		// super.setInput.
		super.setInput(input);

		// the plugin must be initialized
		if (!myPlugin.isInitialized()) {
			throw new PartInitException(NLS.bind(
					ICMessages.PluginNotAvailable, myPlugin
							.CB_GetProductName()));
		}

		// register the lifecycle listener at the workbench
		getSite().getWorkbenchWindow().getPartService().addPartListener(
				m_lifeCycleListener);
		ResourcesPlugin.getWorkspace().addResourceChangeListener(
				m_fileChangeListener, IResourceChangeEvent.POST_CHANGE);

		getSite().setSelectionProvider(this);

		try {
			// A failed input check does not fail init. Its message is kept, and createPartControl
			// then shows the error label instead of creating the control. A second editor on the
			// same file ends up here too.
			CB_handleEditorInput(input);
		} catch (PartInitException ex) {
			m_currentErrorText = ex.getMessage();
		}

		firePropertyChange(PROP_INPUT);
	}

	/**
	 * Dummy method to be overwritten by plug ins. This belongs to the previous
	 * method.
	 */
	protected void CB_RegisterControlEvent() {
		// intentionally left blank
	}

	/**
	 * Reference to the Eclipse parent frame. Needed to track the disposing of
	 * the frame.
	 */
	protected org.eclipse.swt.widgets.Composite m_parent = null;

	protected void createPartControl_Inner() {
		// Registered before the control site exists. After disposal m_controlAI and m_controlSite
		// are null, which doAction, queryActionStatus and the navigation location check for before
		// using them.
		m_frame.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				// Dispose the com objects
				m_controlAI.dispose();

				m_controlAI = null;
				m_controlSite = null;

				// release COM libraries that are no longer in use
				COM.CoFreeUnusedLibraries();
			}
		});

		m_frame.setLayoutData(new FillLayout());

		m_controlSite = new ICOleControlSite(m_frame,
				SWT.CENTER, m_strControlID, myPlugin);
		m_controlAI = new OleAutomation(m_controlSite);
		// set two ambient properties of the control site to false
		m_controlSite.setSiteProperty(COM.DISPID_AMBIENT_SHOWGRABHANDLES, new Variant(
				false));
		m_controlSite.setSiteProperty(COM.DISPID_AMBIENT_SHOWHATCHING, new Variant(
				false));
		// activate the control site
		m_activeEditor = this;

		// in-place activate the control
		m_controlSite.doVerb(OLE.OLEIVERB_INPLACEACTIVATE);

		// register event handlers
		m_controlSite.addEventListener(EVENT_ID_OnContextChanged,
				new EditorCtrlListener(EVENT_ID_OnContextChanged));
		m_controlSite.addEventListener(EVENT_ID_OnActivate,
				new EditorCtrlListener(EVENT_ID_OnActivate));
		m_controlSite.addEventListener(EVENT_ID_OnModifiedFlagChanged,
				new EditorCtrlListener(EVENT_ID_OnModifiedFlagChanged));
		m_controlSite.addEventListener(EVENT_ID_OnFileChangedAlert,
				new EditorCtrlListener(EVENT_ID_OnFileChangedAlert));
		m_controlSite.addEventListener(EVENT_ID_OnSetEditorTitle,
				new EditorCtrlListener(EVENT_ID_OnSetEditorTitle));
		m_controlSite.addEventListener(EVENT_ID_OnDocumentSaveAs,
				new EditorCtrlListener(EVENT_ID_OnDocumentSaveAs));

		// Subclasses register their extra control events here, after the base listeners and after
		// in-place activation.
		CB_RegisterControlEvent();

		// The part listener is removed when the parent goes away. m_editorCloseInProgress makes
		// EditorCtrlListener ignore events fired meanwhile.
		m_parent.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				m_editorCloseInProgress = true;
				// Unregister the lifecycle listener to ensure proper behavior
				// and prevent from de-referencing dead objects.
				if (m_lifeCycleListener != null) {
					getSite().getWorkbenchWindow().getPartService()
							.removePartListener(m_lifeCycleListener);
					m_lifeCycleListener = null;
				}
				ResourcesPlugin.getWorkspace().removeResourceChangeListener(
						m_fileChangeListener);
				m_editorCloseInProgress = false;
			}

		});

		// Open-file blocking must be switched off again on both outcomes.
		myPlugin.activateOpenFileBlocking(true);
		if (CB_OnOpenDocument()) {
			myPlugin.activateOpenFileBlocking(false);

			setPartName(getEditorInput().getName());
		} else {
			myPlugin.activateOpenFileBlocking(false);

			// Always set the name, even if opening the document has failed.
			setPartName(getEditorInput().getName());
			// A failed open marks the editor dirty and problematic. doSave then goes through Save
			// As, which asks the user for confirmation first.
			m_bFileOpenProblems = true;
			m_bDirty = true;
			firePropertyChange(IEditorPart.PROP_DIRTY);
		}
	}

	public void createPartControl(org.eclipse.swt.widgets.Composite parent) {


		m_frame = new OleFrame(parent, SWT.NONE);
		m_parent = parent;

		// The control is created only if the plugin is initialized and init recorded no error. The
		// error label is created in every case.
		if (myPlugin.isInitialized()) {
			if (m_currentErrorText == null) {
				createPartControl_Inner();
			}
		}

		// Finally, we "deactivate" the current editor so the active editor is
		// cleared and command/menu items do not take effect
		m_activeEditor = null;

		// The label is created after the control so it can take over the frame's place.
		// showErrorLable hides the frame whenever the label is shown.
		createErrorLable(parent);

		if (!myPlugin.isInitialized()) {
			showErrorLable(true, NLS.bind(ICMessages.CannotAccessPlugin,myPlugin.CB_GetProductName()));
		} else if (m_currentErrorText != null) {
			showErrorLable(true, m_currentErrorText);
		}
	}

	public void dispose() {
		// An editor in error state never ran createPartControl_Inner, whose dispose listener
		// unregisters these listeners otherwise.
		if (m_lifeCycleListener != null) {
			getSite().getWorkbenchWindow().getPartService()
					.removePartListener(m_lifeCycleListener);
			m_lifeCycleListener = null;
		}
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(
				m_fileChangeListener);
		super.dispose();
	}

	// ////////////////////////////////////////////////////////////////////////
	// Setting the focus

	/**
	 * Detects if there is no considered as active editor.
	 */
	private static ICEditor m_activeEditor = null;

	/**
	 * Label that appears in case MapForce cannot be properly instantiated.
	 */
	private Label m_errorLable;

	/**
	 * Text to be displayed in <code>m_errorLable</code> instance.
	 */
	protected String m_currentErrorText = null;

	/**
	 * Indicates if a MapForce window is associated with the editor is a valid
	 * and can be displayed, or not.
	 * 
	 * @return true if there is an error preventing editor from beeing opened.
	 */
	public boolean isErrorEditor() {
		if (m_currentErrorText != null) {
			return true;
		}

		return false;
	}

	/**
	 * Creates the error label.
	 * 
	 * @param parent
	 *            the instance of the parent Composite.
	 */
	private void createErrorLable(org.eclipse.swt.widgets.Composite parent) {
		// The frame fills the parent, and the label fills it too with a 7 pixel margin on each
		// side. The label starts hidden.
		FormLayout layout = new FormLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		FormData data;

		data = new FormData();
		data.left = new FormAttachment(0);
		data.right = new FormAttachment(100);
		data.top = new FormAttachment(0);
		data.bottom = new FormAttachment(100);
		m_frame.setLayoutData(data);

		m_errorLable = new Label(parent, SWT.CENTER);
		m_errorLable.setFont(m_errorLable.getFont());
		m_errorLable.setText(NLS.bind(ICMessages.CannotAccessPlugin, myPlugin.CB_GetProductName()));
		m_errorLable.setBackground(parent.getDisplay().getSystemColor(
				SWT.COLOR_LIST_BACKGROUND));

		data = new FormData();
		data.left = new FormAttachment(0, 7);
		data.right = new FormAttachment(100, -7);
		data.top = new FormAttachment(0, 7);
		data.bottom = new FormAttachment(100, -7);
		m_errorLable.setLayoutData(data);
		m_errorLable.setVisible(false);

		// The parent gets the FormLayout last, after both children have their FormData.
		parent.setLayout(layout);
		parent.setBackground(parent.getDisplay().getSystemColor(
				SWT.COLOR_LIST_BACKGROUND));
	}

	/**
	 * The label is shown only for a non-null, non-empty message. Null or "" hides it and clears
	 * the error state.
	 */
	protected void showErrorLable(String strErrorMessage) {
		showErrorLable(
				(strErrorMessage != null && strErrorMessage.length() > 0),
				strErrorMessage);
	}

	protected void showErrorLable(boolean bShow, String strErrorMessage) {
		// first thing I do, remember the current error text and display status.
		if (bShow) {
			// The error text is recorded before the dispose check, so isErrorEditor still reflects
			// it after the widgets are gone.
			m_currentErrorText = strErrorMessage;
		} else {
			m_currentErrorText = null;
		}

		// if the widgets are already disposed, we should _not_ try to
		// access/modify them
		if (m_frame.isDisposed() || m_errorLable.isDisposed()) {
			return;
		}

		// A null message keeps the label's previous text.
		if (strErrorMessage != null)
			m_errorLable.setText(strErrorMessage);

		m_errorLable.setVisible(bShow);
		m_frame.setVisible(!bShow);
	}

	/**
	 * Returns the active and currently focused editor.
	 * 
	 * @return the active and currently focused editor (if one exists),
	 *         <code>null</code> otherwise
	 */
	public static IEditorPart getActiveEditor() {

		// m_activeEditor is non-null only while createPartControl_Inner runs: it is set there and
		// cleared again in createPartControl. During that time this returns null, so commands and
		// menu items look up no active editor while the control is still being created.
		if (m_activeEditor != null) {
			return null;
		}

		IWorkbenchWindow wbWindow = Workbench.getInstance()
				.getActiveWorkbenchWindow();

		if (wbWindow != null) {
			IWorkbenchPage wbPage = wbWindow.getActivePage();
			if (wbPage != null)
				return wbPage.getActiveEditor();
		}

		return null;
	}

	@Override
	public Image getTitleImage() {
		Image image = null;

		if (getEditorInput() != null) {
			ImageDescriptor descr = getEditorInput().getImageDescriptor();

			if (descr != null) {
				// The display's shared resources make one Image per descriptor, whatever the
				// number of calls. Without a descriptor the default title image is used.
				image = JFaceResources.getResources().createImage(descr);
			}
		}

		if (image != null) {
			return image;
		} else {
			return super.getTitleImage();
		}
	}

	// the file whose next file alert is skipped because we saved it ourselves
	private IFile m_avoidNextFileAlertFor = null;

	/**
	 * Offers to reload the workspace file when its content was changed outside this editor.
	 */
	private IResourceChangeListener m_fileChangeListener = new IResourceChangeListener() {
		public void resourceChanged(IResourceChangeEvent event) {
			final IFile file = (IFile) getEditorInput().getAdapter(IFile.class);
			if (file == null || m_controlAI == null)
				return;
			IResourceDelta delta = event.getDelta().findMember(file.getFullPath());
			// the mark is used up by the saved file's own refresh, whatever its flags
			if (delta == null || !testFileReload(file)
					|| (delta.getFlags() & IResourceDelta.CONTENT) == 0)
				return;
			getSite().getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					String query = isDirty() ? ICMessages.ChangedFileReloadQuery
							: ICMessages.FileReloadQuery;
					if (m_controlAI != null
							&& MessageDialog.openQuestion(getSite().getShell(),
									ICMessages.FileChangedAlertPrompt, NLS.bind(query, file.getName()))
							&& !AI_OpenDocument(m_strFileName))
						ERROR(ICMessages.FileChangeAlertError);
				}
			});
		}
	};

	public boolean testFileReload(IFile file) {
		// This is a one-shot mark: it returns false once for the file we saved and then clears
		// itself. Other files, and later calls, return true.
		if (m_avoidNextFileAlertFor != null && m_avoidNextFileAlertFor.equals(file)) {
			m_avoidNextFileAlertFor = null;
			// this is the file which we saved and we don't need to update it.
			return false;
		}
		return true;
	}

	/**
	 * Returns 'true' if SaveAs is allowed
	 */
	public boolean isSaveAsAllowed() {
		return true;
	}

	/**
	 * Returns 'true' if the file is read only
	 */
	public boolean isReadOnly() {
		// The checks run in this order. For location and file-store inputs, a missing or
		// unwritable file counts as read-only, and so does a null path. An unknown input type is
		// logged and treated as writable.
		if (getEditorInput() instanceof ICEditorInput) {
			return ((ICEditorInput) getEditorInput()).isReadOnly();
		}

		if (getEditorInput() instanceof LocalFileEditorInput) {
			return ((LocalFileEditorInput) getEditorInput()).isReadOnly();
		}

		if (getEditorInput() instanceof ILocationProvider) {
			IPath path = ((ILocationProvider) getEditorInput())
					.getPath(getEditorInput());
			if (path != null) {
				File file = new File(path.toString());

				if (file.exists() && file.canWrite())
					return false;
			}
			return true;
		}

		if (ICFileStoreEditorInput.InstanceOfFileStoreEditorInput(getEditorInput())) {
			File file = new File(ICFileStoreEditorInput.getPath(getEditorInput()));
			if (file.exists() && file.canWrite())
				return false;
			return true;
		}

		if (getEditorInput() instanceof IStorageEditorInput) {
			// storages are always treated as read-only
			return true;
		}

		ERROR(ICMessages.EditorInvalidInput);
		return false;
	}

	public boolean DoSaveSavetyCheck() {
		if (m_bFileOpenProblems) {
			MessageDialog dialog = new MessageDialog(getSite().getShell(),
					ICMessages.SavetyCheckPrompt, null,
					NLS.bind(ICMessages.FileOpenProblemPrompt, m_strFileName),
					MessageDialog.WARNING, new String[] {
							ICMessages.YesPrompt, ICMessages.NoPrompt }, 0);

			// Only the first button (Yes, which is also the default) continues. No, or closing the
			// dialog, cancels the save.
			if (dialog.open() == 0) {
				return true;
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * Saves the file. If the file is read only or had problems when it was
	 * opened, a Save As is performed instead.
	 */
	public void doSave(IProgressMonitor monitor) {
		// Read-only files and files that failed to open go through Save As, except DB sources,
		// which are always saved in place.
		if ((isReadOnly() || m_bFileOpenProblems) && !CB_IsDBSource()) {
			doSaveAs();
		} else {
			if (AI_Save()) {
				m_bFileOpenProblems = false;
			}

			update();
		}
	}

	/**
	 * Opens a dialog to choose the location to save to and saves the file
	 * there.
	 */
	public void doSaveAs() {
		// A DB source has no file to choose, so Save As saves in place.
		if (CB_IsDBSource()) {
			if (AI_Save()) {
				m_bFileOpenProblems = false;
			}
			update();
		} else {
			if (DoSaveSavetyCheck()) {
				SaveAsDialog dialog = new SaveAsDialog(getSite().getShell());
				IEditorInput input = getEditorInput();
				// Inputs matching none of the types below return without opening the dialog.
				IPath oldPath = new Path("");
				if (input instanceof ICEditorInput)
					oldPath = ((ICEditorInput) input).getPath(input);
				else if (getEditorInput() instanceof LocalFileEditorInput)
					oldPath = ((LocalFileEditorInput) input).getPath(input);
				else if (getEditorInput() instanceof ILocationProvider)
					oldPath = ((ILocationProvider) getEditorInput())
							.getPath(getEditorInput());
				else if (ICFileStoreEditorInput.InstanceOfFileStoreEditorInput(getEditorInput()))
					oldPath = new Path(ICFileStoreEditorInput.getPath(getEditorInput()));
				else if (getEditorInput() instanceof IStorageEditorInput) {
					IStorageEditorInput storageInput = (IStorageEditorInput) input;
					try {

						if (storageInput.getStorage().getFullPath() != null) {
							oldPath = storageInput.getStorage().getFullPath();
						}
					} catch (CoreException e) {
					}
				} else if (getEditorInput() instanceof URLEditorInput) {
					String path = ((URLEditorInput) input).getURLString();
					if (AI_GetDefaultFileExt().equals("")) {
						path += ".xml";
					}
					oldPath = new Path(path);
				} else if (getEditorInput() instanceof JalnolixURLEditorInput) {
					// The default extension is always appended here, even when it is empty.
					String path = ((JalnolixURLEditorInput) input).getURLString()
							+ "." + AI_GetDefaultFileExt();
					oldPath = new Path(path);
				} else
					return;

				// For non-URL inputs the last segment is replaced by the part title, unless the
				// title contains "/". For example, /proj/a.xml with the title b.xml becomes
				// /proj/b.xml.
				if (oldPath != null
						&& !(getEditorInput() instanceof URLEditorInput)
						&& !(getEditorInput() instanceof JalnolixURLEditorInput)) {
					String title = getPartName();

					if (!title.contains("/")) {
						oldPath = oldPath.removeLastSegments(1).append(title);
					}
				}

				// IWorkspaceRoot.getFile needs at least a project and a file name segment, so
				// shorter paths fall back to the plain file name.
				if (oldPath.segmentCount() >= 2) {
					IFile file = ResourcesPlugin.getWorkspace().getRoot()
							.getFile(oldPath);
					if (file != null)
						dialog.setOriginalFile(file);
					else
						dialog.setOriginalName(m_strFileName);
				} else {
					dialog.setOriginalName(m_strFileName);
				}

				if (dialog.open() == Window.OK) {
					IPath pathToSaveTo = dialog.getResult();

					if (pathToSaveTo != null) {
						doSaveAsNoPrompt(CB_CreateEditorInput(pathToSaveTo));
					}
				}
			}
		}
	}

	/**
	 * See doSaveAs - This is a variant of Save As which prompts for a saving
	 * file in the local filesystem
	 */
	public void doSaveAsExternal() {
		if (DoSaveSavetyCheck()) {
			FileDialog dialog = new FileDialog(getSite().getShell(), SWT.SAVE);
			String filename = getPartName();

			if (getEditorInput() instanceof URLEditorInput
					&& AI_GetDefaultFileExt().equals("")) {
				filename += ".xml";
			}

			if (getEditorInput() instanceof JalnolixURLEditorInput) {
				filename += "." + AI_GetDefaultFileExt();
			} else {
				dialog.setFilterNames(myPlugin.CB_GetFileFilterNames());
				dialog.setFilterExtensions(myPlugin.CB_GetFileFilters());
			}

			IPath filePath = new Path(m_strFileName);
			dialog.setFilterPath(filePath.removeLastSegments(1).toString());
			dialog.setFileName(filename);

			String fileName = dialog.open();

			if (fileName != null) {
				// The input and m_strFileName switch to the chosen file before saving, and they
				// stay switched even if AI_SaveAs returns false.
				super.setInput(new LocalFileEditorInput(fileName));
				m_strFileName = fileName;

				if (AI_SaveAs(m_strFileName)) {
					m_bFileOpenProblems = false;
				}

				update();

				setPartName(getEditorInput().getName());
				firePropertyChange(PROP_TITLE);
				firePropertyChange(PROP_INPUT);
			}
		}
	}

	/**
	 * 
	 * @param newEditorInput
	 */
	public void doSaveAsNoPrompt(ICEditorInput newEditorInput) {
		// As in doSaveAsExternal, the input and title change before the save, whatever AI_SaveAs
		// returns.
		super.setInput(newEditorInput);
		setPartName(newEditorInput.getName());
		// Let try to keep the title consistent with the editor input...
		
		String strFileName = newEditorInput.getLocalFileName();
		if (AI_SaveAs(strFileName)) {
			m_bFileOpenProblems = false;
		}
		m_strFileName = strFileName;
		update();

		firePropertyChange(PROP_TITLE);
		firePropertyChange(PROP_INPUT);
	}
	

	/**
	 * Refreshes the workspace to avoid unnecessary warnings.
	 */
	private void update() {
		IFile fileResource = (IFile) getEditorInput().getAdapter(IFile.class);

		if (fileResource != null)
			try {
				// The mark is set before the refresh so that a reload check caused by this refresh
				// already sees it.
				m_avoidNextFileAlertFor = fileResource;
				fileResource.refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException e) {
				// refresh didn't work
			}
	}

	/**
	 * Replaces the old file name m_strFileName with the file name specified by
	 * newStrFilePath parameter. Changes corresponded the filed value ant the
	 * form of the editor correspondingly.
	 */
	public void renameFile(String newStrFilePath) {
		// A null input from the plugin leaves the editor unchanged.
		IEditorInput newEditorInput = myPlugin.createEditorInput(newStrFilePath);
		
		if (newEditorInput == null) {
			return;
		}
		
		// Plugin inputs give their local file name. For other inputs the path reported by the
		// control is kept as it is.
		if (newEditorInput instanceof ICEditorInput) {
			m_strFileName = ((ICEditorInput)newEditorInput).getLocalFileName();
		}
		else {
			m_strFileName = newStrFilePath;
		}

		super.setInput(newEditorInput);
		setPartName(newEditorInput.getName());

		firePropertyChange(PROP_INPUT);
		firePropertyChange(PROP_TITLE);
	}

	// Creation of the following members is done to prevent redundancy and
	// needless work load that is brought up by the GC (Garbage collector)
	private Variant m_actionInPara = new Variant();
	private Variant m_actionOutPara = new Variant();

	public void reload() {
	}

	/**
	 * Wraps the doaction( action, actionInPara, actionOutPara ) method.
	 * 
	 * @param actionId
	 *            (via used DATA_..._ID)
	 */
	public void doAction(int actionId) {
		if (m_controlSite == null)
			return;
		try {
			// The same in and out Variants are reused on every call. A nonzero result is logged
			// with its code.
			int success = m_controlSite.exec(actionId, 0, m_actionInPara,
					m_actionOutPara);
			if (success != 0) {
				ERROR(NLS.bind(ICMessages.ActionError, String.valueOf(success)));
			}
		} catch (RuntimeException e) {
			ERROR(ICMessages.ControlAccessProblem);
		}
	}

	/**
	 * Wraps the queryActionStatus( action, actionInPara, actionOutPara ) method
	 * and returns the activation status.
	 * 
	 * @param actionId
	 *            (via used DATA_..._ID)
	 * @return activation state/status: ENABLED/DISABLED/CHECKED
	 */
	public int queryActionStatus(int actionId) {
		if (m_controlSite == null)
			return 0;
		try {
			// 0 is returned when there is no control site or the query throws.
			return m_controlSite.queryStatus(actionId);
		} catch (RuntimeException e) {
			ERROR(ICMessages.ControlAccessProblem);
			return 0;
		}
	}
	
	/**
	 * Forces the Document view to have focus.
	 */
	public void setFocus() {
		if (m_controlSite != null) {
			m_controlSite.setFocus();
		}
		// remember that the editor has received the focus at least once
		m_hadFocusOnce = true;

	}

	public void redraw() {
		m_controlSite.redraw();
		m_controlSite.update();
	}

	/**
	 * Ensures that this editor is the active editor.
	 */
	public void activate() {
		IWorkbenchPage wbPage = getSite().getPage();
		// The page is activated only if needed, but focus is always requested.
		if (wbPage.getActiveEditor() != this) {
			wbPage.activate(this);
			m_isActive = true;
		}

		setFocus();
	}

	protected void ERROR(String text) {
		// Only the last path segment is logged. For example, C:/d/a.xml with "x" logs "Editor -
		// a.xml: x".
		String fileName = new Path(m_strFileName).lastSegment();
		ICPlugin.ERROR("Editor - " + fileName + ": " + text);
	}

	protected void TRACE(String text) {
		String fileName = new Path(m_strFileName).lastSegment();
		ICPlugin.TRACE("Editor - " + fileName + ": " + text);
	}

	/*******************************************************************************************************************************************************************************************
	 * Implementation for Eclipse NavigationHistory
	 ******************************************************************************************************************************************************************************************/

	protected static class CursorLocation {
		private boolean bIsSet;
		private int nSelectionStart, nSelectionEnd;

		public CursorLocation() {
			bIsSet = false;
		}

		public CursorLocation(int i_nSelectionStart, int i_nSelectionEnd) {
			bIsSet = true;
			nSelectionStart = i_nSelectionStart;
			nSelectionEnd = i_nSelectionEnd;
		}

		public boolean IsSet() {
			return bIsSet;
		}

		public int GetSelectionStart() {
			return nSelectionStart;
		}

		public int GetSelectionEnd() {
			return nSelectionEnd;
		}
	}

	public INavigationLocation createEmptyNavigationLocation() {
		return new PluginEditorNavigationLocation();
	}
	
	public INavigationLocation createNavigationLocation() {
		PluginEditorNavigationLocation location = new PluginEditorNavigationLocation();
		
		location.storeLocation();
		
		return location;
	}

	private class PluginEditorNavigationLocation extends NavigationLocation {
		private int m_viewMode;
		private int m_startTextPos;
		private int m_endTextPos;

		protected PluginEditorNavigationLocation() {
			super(ICEditor.this);
		}

		public boolean storeLocation() {
			try {
				if (m_controlSite == null || m_controlAI == null) {
					return false;
				}

				// In this class AI_GetCursorLocation returns an unset location, so storing fails
				// unless a subclass overrides it.
				CursorLocation selection = AI_GetCursorLocation();
				if (!selection.IsSet()) {
					ERROR(ICMessages.CursorLocationGetError);
					return false;
				}

				// -1 is stored when no view mode is known.
				m_viewMode = -1;
				if (m_eCurrentViewMode != null) {
					m_viewMode = m_eCurrentViewMode.GetID();
				}

				m_startTextPos = selection.GetSelectionStart();
				m_endTextPos = selection.GetSelectionEnd();
			} catch (RuntimeException e) {
				ERROR(ICMessages.CursorLocationGetError);
				return false;
			}

			return true;
		}

		public void saveState(IMemento i_memento) {
			i_memento.putInteger("ICViewMode", m_viewMode); //$NON-NLS-1$
			i_memento.putInteger("ICStartTextPos", m_startTextPos); //$NON-NLS-1$
			i_memento.putInteger("ICEndTextPos", m_endTextPos); //$NON-NLS-1$
		}

		public void restoreState(IMemento i_memento) {
			// The keys must match those written in saveState.
			m_viewMode = i_memento.getInteger("ICViewMode").intValue(); //$NON-NLS-1$
			m_startTextPos = i_memento.getInteger("ICStartTextPos").intValue(); //$NON-NLS-1$
			m_endTextPos = i_memento.getInteger("ICEndTextPos").intValue(); //$NON-NLS-1$
		}

		public void restoreLocation() {
			try {
				if (m_controlSite == null || m_controlAI == null) {
					return;
				}

				// Both setters do nothing in this class unless a subclass overrides them.
				AI_SetViewMode(m_viewMode);
				AI_SetCursorLocation(m_startTextPos, m_endTextPos);
			} catch (RuntimeException e) {
				ERROR(ICMessages.CursorLocationSetError);
			}
		}

		/**
		 * Locations are never merged, so each stored one is a separate history entry.
		 */
		public boolean mergeInto(INavigationLocation i_currentLocation) {
			return false;
		}

		public void update() {
			// do nothing
		}

	}
	
	/**
	 * Utility method to be sure that we do not display the internal temp file name
	 * Sets the name of this part.
	 * @param partName the name for this part
	 */
	@Override
	protected void setPartName(String partName) {
	    // Plain storage inputs show "IStorage: <name>" instead of the given name, which keeps the
	    // temp file name out of the title. Plugin and local-file inputs keep the given name.
	    if (getEditorInput() instanceof IStorageEditorInput && (!(getEditorInput() instanceof ICEditorInput) && !(getEditorInput() instanceof LocalFileEditorInput))) {
			IStorageEditorInput storageInput = (IStorageEditorInput)getEditorInput();
			
			try {
				if (storageInput.getStorage().getName() != null) {
				    super.setPartName("IStorage: " + storageInput.getStorage().getName());
				}
				else {
				    super.setPartName("IStorage:");
				}
			} catch (CoreException e) {}
	    }
	    else {
	        super.setPartName(partName);
	    }
	}
}
