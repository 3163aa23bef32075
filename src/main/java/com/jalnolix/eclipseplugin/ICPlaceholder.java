/*
 * Hosts an embedded OLE control inside an Eclipse view and ties it to the owning plugin's
 * commands, toolbar and error reporting. createPartControl always builds an OleFrame. Only when
 * the plugin is initialized does it also build a control site and automation interface, pass the
 * placeholder type to the control, in-place activate it, and register part-lifecycle and OLE event
 * listeners. Dispose listeners on the frame and parent undo this. An error label shares the parent
 * with the frame, and showErrorLable swaps their visibility while recording the message per
 * plugin. Static helpers show, hide or toggle views by id in the active page and restore the
 * previously active editor.
 */
package com.jalnolix.eclipseplugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.internal.ole.win32.COM;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.part.ViewPart;

public class ICPlaceholder extends ViewPart 
{
    private void ERROR (String text)
	{
		// Prefixes the part name so each log line names the view that reported it.
		ICPlugin.ERROR( "View - " + this.getPartName() + ": " + text);
	}

	private void TRACE (String text)
	{
		ICPlugin.TRACE( "View - " + this.getPartName() + ": " + text);
	}

    /**
     * The plugin supplies the command manager, action bar contributor, product name and
     * initialization state that createPartControl and the listeners rely on.
     */
    public ICPlaceholder (ICPlugin i_myPlugin)
    {
        m_myPlugin = i_myPlugin;
    }

    public ICPlugin getMyPlugin ()
    {
		return m_myPlugin;
    }

    protected ICPlugin m_myPlugin;

    /**
     * Null until createPartControl runs with an initialized plugin, and set back to null by the
     * frame's dispose listener.
     */
    protected ICOleControlSite  m_controlSite;
    protected OleAutomation     m_controlAI;
    protected OleFrame          m_frame;

    /**
     * Passed to ICOleControlSite as the identifier of the control to embed.
     */
    protected String            m_strControlID;
    /**
     * Sent to the control through AI_SetPlaceholderID right after the control is created.
     */
    protected int               m_ePlaceholderType;

	// sets the placeholder id property on the embedded control
	protected void AI_SetPlaceholderID (int i_nPlaceholderID)
	{
		// Does nothing once the frame's dispose listener has cleared the automation interface, or
		// before one exists.
		if (m_controlAI != null)
		    m_controlAI.setProperty(EVENT_ID_SetLable, new Variant(i_nPlaceholderID));
	}

	protected void AI_Shutdown ()
	{

	}

	public OleAutomation getAutomationIF ()
	{
		return m_controlAI;
	}

 
    // define event handling constants
    private static final int EVENT_ID_SetLable = 1000;
    /**
     * Dispatch id of the control event that makes the workbench shell visible; EVENT_ID_SetLable
     * is used both as a property id and as the id of the rename event.
     */
    private static final int EVENT_ID_BringToFront = 1;

	/**
	 * Returning false keeps createPartControl from linking this view's action bars to the shared
	 * retarget edit commands.
	 */
	public boolean CB_supportStandardRetargetActions ()
	{
		return true;
	}

	public boolean addOleEventListener (OleAutomation dispatchIF, int eventID, OleListener listener)
	{
		// A null dispatch interface registers on the site's default event interface; the result is
		// true in both branches.
		if (dispatchIF == null)
			m_controlSite.addEventListener(eventID, listener);
		else
			m_controlSite.addEventListener(dispatchIF, eventID, listener);
		return true;
	}

	static public void BringToTop(String strViewID)
	{
		// Defaults to keeping the current editor active after the view is shown.
		ICPlaceholder.BringToTop(strViewID, true);
	}

	// this is somewhat generic code as it could be called from other components 
	static public void BringToTop(String strViewID, boolean bKeepEditorFocus)
	{
		// A null id is ignored, as is the absence of an active window or page.
		if (strViewID == null)
			return;

		// see if we can find the view in the workbench
		IWorkbenchWindow wbWindow = Workbench.getInstance().getActiveWorkbenchWindow();
		if (wbWindow != null)
		{
			IWorkbenchPage wbPage = wbWindow.getActivePage();

			if (wbPage != null)
			{
				try
				{
					// showView activates the view, so the editor captured beforehand is
					// reactivated afterwards; without that flag, an open view is only activated
					// and a closed one is opened.
					if (bKeepEditorFocus) 
					{
						IEditorPart editor = ICEditor.getActiveEditor();
						wbPage.showView(strViewID);	
						if (editor != null)
							wbPage.activate(editor);
					} else {			
						IViewPart view = wbPage.findView(strViewID);
						if (view != null)
							wbPage.activate(view);
						else
							wbPage.showView(strViewID);
					}
				} catch (PartInitException e) 
				{
					// A view that fails to initialize is only logged, and the caller gets no
					// signal.
					ICPlugin.ERROR(e.getMessage());
				}
			}
		}
	}

	static public void Hide(String strViewID)
	{
		if (strViewID == null)
			return;

		// see if we can find the view in the workbench
		IWorkbenchWindow wbWindow = Workbench.getInstance().getActiveWorkbenchWindow();
		if (wbWindow != null)
		{
			IWorkbenchPage wbPage = wbWindow.getActivePage();

			if (wbPage != null)
			{
				// Captured before hideView so that the editor can be reactivated once the view is
				// gone.
				IEditorPart editor = wbPage.getActiveEditor();
				IViewPart theView = wbPage.findView(strViewID);
				if (theView != null)
				{
					wbPage.hideView(theView);
					// reactivate the editor that was active before
					if (editor != null)
					{
						wbPage.activate(editor);
					}
				}
			}
		}
	}

	static public void Toggle(String strViewID)
	{
		if (strViewID == null)
			return;

		// see if we can find the view in the workbench
		IWorkbenchWindow wbWindow = Workbench.getInstance().getActiveWorkbenchWindow();
		if (wbWindow != null)
		{
			IWorkbenchPage wbPage = wbWindow.getActivePage();

			if (wbPage != null)
			{
				// The view is opened when the page has no instance of it and hidden otherwise; in
				// both cases the previously active editor is then reactivated.
				IEditorPart editor = wbPage.getActiveEditor();
			
				IViewPart theView = wbPage.findView(strViewID);
				if (theView == null)
				{
					try
					{
						wbPage.showView(strViewID);	
					} catch (PartInitException e) { ICPlugin.ERROR(e.getMessage()); }				
				} else {
					wbPage.hideView(theView);
				}

				// reactivate the editor that was active before
				if (editor != null)
				{
					wbPage.activate(editor);
				}
			}
		}
	}

    /**
     * Registered on the workbench window's part service, so it hears events for every part and
     * each handler first checks that the part is this view.
     */
    private class LifeCycleListener implements IPartListener 
    {
        public void partActivated (IWorkbenchPart part)
        {
            if (part == ICPlaceholder.this)
            {
                // On activation, this enables the plugin's command context 0, adds the view's menu
                // contributions and refreshes the shared action bar contributor before giving
                // keyboard focus to the control.
                m_myPlugin.m_commandManager.activateContext (0);
                m_myPlugin.m_commandManager.contributeToMenu (part, true);
                if (m_myPlugin.m_actionBarContributor != null)
                    m_myPlugin.m_actionBarContributor.update ();

                // This listener is registered only in the initialized branch of createPartControl,
                // right after m_controlSite is created.
                m_controlSite.forceFocus ();
            }
        }

        public void partBroughtToTop (IWorkbenchPart part)
        {
        }

        public void partClosed (IWorkbenchPart part)
        {
        }

        public void partDeactivated (IWorkbenchPart part)
        {
            if (part == ICPlaceholder.this)
            {
                // Mirrors partActivated: the context is dropped and the menu contributions are
                // withdrawn.
                m_myPlugin.m_commandManager.deactivateContext ();
                m_myPlugin.m_commandManager.contributeToMenu (part, false);
            }
        }

        public void partOpened (IWorkbenchPart part)
        {
        }
    }

    /**
     * Set to null once removed from the part service, so the parent's dispose listener unregisters
     * it at most once.
     */
    private LifeCycleListener   m_lifeCycleListener = new LifeCycleListener ();

    private class BringToTopEventListener implements OleListener 
    {
        public BringToTopEventListener()
        {
            super();
        }

        /**
         * Only makes the workbench shell visible; this view itself is not activated.
         */
        public void handleEvent(OleEvent i_event)
        {
            // bring Workbench window into focus
			getSite().getShell().setVisible(true);
        }

    }

    private class SetWindowNameEventListener implements OleListener 
    {
        public SetWindowNameEventListener()
        {
            super();
        }

        public void handleEvent(OleEvent i_event)
        {
            // The first event argument is read as a string and becomes the view's part name.
            setPartName    (i_event.arguments[0].getString());
        }

    }

    public void createPartControl(Composite parent) 
    {
        // Created even when the plugin is not initialized, so that createErrorLable can give it
        // layout data and showErrorLable can hide it.
        m_frame = new OleFrame(parent, SWT.NONE);

        if (m_myPlugin.isInitialized ())
        {
            m_frame.addDisposeListener(new DisposeListener ()
            {
                public void widgetDisposed(DisposeEvent e)
                {
                    // Releases the automation interface before freeing unused COM libraries, and
                    // clears both fields so that later calls to AI_SetPlaceholderID and
                    // getAutomationIF see null.
                    m_controlAI.dispose ();
                    m_controlAI = null;
                    m_controlSite = null;	
                    // free COM libraries that are no longer in use
                    COM.CoFreeUnusedLibraries();
                }
            });

            m_controlSite = new ICOleControlSite (m_frame, SWT.CENTER, m_strControlID, m_myPlugin);
            m_controlAI = new OleAutomation (m_controlSite);

            // Passes the placeholder type to the control, then in-place activates it inside the
            // frame.
            AI_SetPlaceholderID (m_ePlaceholderType);
            m_controlSite.doVerb (OLE.OLEIVERB_INPLACEACTIVATE);

            // When the parent is disposed, the part listener is unregistered from the window's
            // part service, after which the AI_Shutdown hook runs.
            parent.addDisposeListener(new DisposeListener() 
            {
                public void widgetDisposed (DisposeEvent event)
                {
                    if (m_lifeCycleListener != null)
                    {
                        IWorkbenchPartSite site = getSite ();
                        IWorkbenchWindow workbenchWindow = site.getWorkbenchWindow ();
                        IPartService partService = workbenchWindow.getPartService ();
                        partService.removePartListener (m_lifeCycleListener);
                        m_lifeCycleListener = null;
                    }

                    AI_Shutdown ();
                }
            } );

            // Registered with the whole workbench window; see LifeCycleListener for the per-part
            // check.
            getSite().getWorkbenchWindow ().getPartService ().addPartListener (m_lifeCycleListener);

            if (m_myPlugin.m_actionBarContributor != null)
                m_myPlugin.m_actionBarContributor.contributeToViewToolBar (this);

            if (CB_supportStandardRetargetActions())
                m_myPlugin.m_commandManager.getRetargetEditCommandGroup ().linkToRetargetActions (
                    getViewSite ().getActionBars ());

            // register event handlers
            m_controlSite.addEventListener (EVENT_ID_SetLable, new SetWindowNameEventListener ());
            // Event ids 1000 and 1 are routed to the rename and bring-to-front handlers.
            m_controlSite.addEventListener (EVENT_ID_BringToFront, new BringToTopEventListener ());
        }
        
        // The label is built in every case and starts hidden; it is shown when the plugin is not
        // initialized, or when an error was already recorded for this plugin.
        createErrorLable(parent);
        if (!m_myPlugin.isInitialized ())
            showErrorLable(true, NLS.bind(ICMessages.CannotAccessPlugin, m_myPlugin.CB_GetProductName ()));
        else if (getErrorText() != null)
        	showErrorLable(true, getErrorText());
    }

    /**
     * Static and keyed by plugin, so the last message outlives the view and is shared by every
     * placeholder of the same plugin; hiding writes null rather than removing the entry.
     */
    static private Map<ICPlugin, String> m_currentErrorTexts = new HashMap<ICPlugin, String>();    
    private String getErrorText() {
        return m_currentErrorTexts.get(m_myPlugin);
    }
	private void setErrorText(String errorText) {
        m_currentErrorTexts.put(m_myPlugin, errorText);
	}

	private Label m_errorLable;    
    /**
     * Stretches the frame over the whole parent with a FormLayout and overlays the label inset by
     * 7 pixels on each side; the two can share the area because showErrorLable keeps only one of
     * them visible.
     */
    private void createErrorLable(Composite parent) {
    	
    	FormLayout layout = new FormLayout();
    	layout.marginWidth = 0;
    	layout.marginHeight = 0;
        
    	FormData data = new FormData();
        data.left = new FormAttachment(0);
        data.right = new FormAttachment(100);
        data.top = new FormAttachment(0);
        data.bottom = new FormAttachment(100);
        m_frame.setLayoutData(data);
        
        m_errorLable = new Label(parent, SWT.CENTER);
        m_errorLable.setFont(m_errorLable.getFont());
        // Initial text is the cannot-access message; showErrorLable replaces it whenever it gets a
        // non-null message.
        m_errorLable.setText(NLS.bind(ICMessages.CannotAccessPlugin, m_myPlugin.CB_GetProductName ()));
        m_errorLable.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
        
        data = new FormData();
    	data.left = new FormAttachment(0, 7);
    	data.right = new FormAttachment(100, -7);
    	data.top = new FormAttachment(0, 7);
    	data.bottom = new FormAttachment(100, -7);
    	m_errorLable.setLayoutData(data);
    	m_errorLable.setVisible(false);
    	
    	parent.setLayout(layout);
    }
    
    /**
     * The text is recorded before the disposal check, so a message given after the widgets are
     * gone still appears in the next view for this plugin. With bShow true and a null message, the
     * label keeps its previous text. For example, showErrorLable(false, x) records null, hides the
     * label and shows the frame.
     */
    public void showErrorLable(boolean bShow, String strErrorMessage) 
    {
        if (bShow) {
            setErrorText(strErrorMessage);
        } else {
            setErrorText(null);
        }        		
        if (m_frame.isDisposed() || m_errorLable.isDisposed())
        	return;

        if (strErrorMessage != null) {
            m_errorLable.setText(strErrorMessage);
        }
        m_errorLable.setVisible(bShow);
        m_frame.setVisible(!bShow);
	}
    

    public void setFocus ()
    {
    }

    /**
     * Reused by every doAction call as the in and out arguments of exec; nothing here sets or
     * reads them.
     */
    private Variant m_actionInPara  = new Variant ();
    private Variant m_actionOutPara = new Variant ();

    public void doAction (int actionId)
    {
		try
		{
            // A nonzero result is logged with its number; a RuntimeException from the site,
            // including one from a null site, is logged as an access problem.
            int success = m_controlSite.exec (actionId, 0, m_actionInPara, m_actionOutPara);
			if (success != 0)
                ERROR (NLS.bind(ICMessages.ActionError, String.valueOf (success)));
        }
		catch (RuntimeException e)
		{
            ERROR (ICMessages.ControlAccessProblem);
        }	
    }

    public int queryActionStatus (int actionId)
    {
		try
		{
            // Returns 0 when the control cannot be reached, so callers cannot tell an access
            // failure from a zero status.
            return m_controlSite.queryStatus (actionId);
        }
		catch (RuntimeException e)
		{
            ERROR (ICMessages.ControlAccessProblem);
            return 0;
        }	
    }

}
