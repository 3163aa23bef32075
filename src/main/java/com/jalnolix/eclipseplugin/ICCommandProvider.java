/*
 * Connects Eclipse menu actions, command handlers, dynamic menu items, radio command groups and
 * toolbar combo boxes to commands identified by integer ids, whose status and execution are served
 * over an ActiveX automation interface. Every wrapper holds a JalnolixActiveXCommand, which on
 * each query asks for a status bit field, routing to the active part when the plugin recognizes it
 * as its editor or view and to the plugin otherwise, and sends run requests along the same route.
 * String command names become integer ids through getCommandId and become Eclipse ids by
 * prepending the provider's dotted prefix. Toolbar combo boxes register themselves with the
 * provider on construction, so the provider can push selections and enabled state to every box
 * with a matching id. Each box loads its items and reports user choices through numbered invoke
 * calls on the plugin's automation interface.
 */
package com.jalnolix.eclipseplugin;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandlerListener;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.handlers.RadioState;
import org.eclipse.ui.menus.UIElement;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

// ------------------------------------------------------------------------------------------------------------------------------------
// Structure required to setup commands and menus 

public abstract class ICCommandProvider 
{
	/**
	 * Filled only by the combo box constructor through addComboBox and never emptied here.
	 * Vector.add does not check for duplicates, so a box added twice receives every fan-out call
	 * twice.
	 */
	private Vector<JalnolixActiveXToolbarComboBox> m_allComboBoxes = new Vector<JalnolixActiveXToolbarComboBox>();

	public final static String MENU_COMMAND_GROUP_PREFIX = "TOP_LEVEL_MENU_";
	
	private ICPlugin m_plugin = null;
	private String m_strCommandCategoryId = "";
	
	/**
	 * Read directly by JalnolixActiveXAction to build action ids. After construction it always
	 * ends with the dot appended below.
	 */
	public String m_strCommandNamePrefix = "";

	// initialize
	public ICCommandProvider(ICPlugin plugin, String strCategoryId, String strNamePrefix)
	{
		m_plugin = plugin;
		m_strCommandCategoryId = strCategoryId;
		// A dot is appended to the prefix. Example: prefix "abc" and command "Save" give the id
		// "abc.Save". The same string is used by updateCommandStatus and
		// JalnolixActiveXAction.setId.
		m_strCommandNamePrefix = strNamePrefix + ".";
	}

	/**
	 * Left to subclasses. Nothing in this class calls it, so when it runs is decided by the
	 * caller.
	 */
	abstract protected void initCommandsList();

	/**
	 * Takes the unprefixed command name, the same string JalnolixActiveXAction receives, and
	 * returns the integer id sent to the ActiveX side.
	 */
	public int getCommandId(String strCommandId)
	{
		// The base mapping always returns 0, so the String constructor of JalnolixActiveXCommand
		// yields id 0 unless a subclass overrides this.
		return 0;
	}

	// helper functions
	public ICPlugin getPlugin()
	{
		return m_plugin;
	}

	public String getCommandCateory()
	{
		return m_strCommandCategoryId;
	}
	
	/**
	 * Returns null when there is no active workbench window, for example when called from a non-UI
	 * thread. Callers such as updateCommandStatus must allow for that.
	 */
	public ICommandService getCommandService ()
	{
		 IWorkbenchWindow window = m_plugin.getWorkbench().getActiveWorkbenchWindow ();
		 if (window != null)
		 {
			 return window.getService (ICommandService.class);
		 }
		 
		 return null;
	}
	
	/**
	 * refreshElements makes the command service call updateElement on every IElementUpdater
	 * handler registered for the full id. Example: prefix "abc." and name "Save" refresh
	 * "abc.Save". Without a window this does nothing.
	 */
	public void updateCommandStatus (String strCommandName)
	{
		ICommandService commandService = getCommandService ();
		if (commandService != null)
			commandService.refreshElements (this.m_strCommandNamePrefix + strCommandName, null);
	}
	
    // ------------------------------------------------------------------------------------------------------------------------------------
	// update status of a retargetable command
	//  this will make sure that the retargetable Edit menu commands are correctly enabled
	public class ICActiveXRetargetableCommand extends Action implements IMenuListener
	{
		/**
		 * Built from the numeric id directly, so getCommandId is not consulted for retargetable
		 * commands.
		 */
		JalnolixActiveXCommand m_command = null;
		
		public ICActiveXRetargetableCommand (ICCommandProvider provider, int nCommandId)
		{
			m_command = new JalnolixActiveXCommand (provider, nCommandId);
		}

		/**
		 * Overrides the stored Action flag with a live status query, so the value can change
		 * without setEnabled being called.
		 */
		public boolean isEnabled()
		{
			return m_command.isEnabled();
		}

		public void run()
		{
			m_command.run();
		}

		/**
		 * Copies the live status into the stored flag just before the Edit menu opens.
		 * Action.setEnabled fires a property change only when the value differs, so listeners that
		 * read the stored flag are notified only then. Without this, the flag set to false at
		 * registration would never change.
		 */
		public void menuAboutToShow(IMenuManager manager)
		{
			setEnabled(isEnabled());
		}
		
	}
	
	//
	// special handling of retargetable commands (Undo, Redo, Print, Revert)
	public void RegisterAllRegtargetableCommands (IActionBars actionBars, IMenuManager menu)
	{
		// Each call below creates its own action and its own Edit menu listener. Calling this
		// method again therefore replaces the global handlers but leaves the earlier listeners
		// attached. The numbers are passed to the ActiveX side unchanged.
		RegisterRegtargetableCommand (actionBars, menu, ActionFactory.UNDO.getId(), 57643);
		RegisterRegtargetableCommand (actionBars, menu, ActionFactory.REDO.getId(), 57644);
		RegisterRegtargetableCommand (actionBars, menu, ActionFactory.PRINT.getId(), 57607);
		RegisterRegtargetableCommand (actionBars, menu, ActionFactory.REVERT.getId(), 0x8511);
	}

	public void RegisterRegtargetableCommand (IActionBars actionBars, IMenuManager menu, String strActionFactoryId, int nCommandId)
	{
		ICActiveXRetargetableCommand command = new ICActiveXRetargetableCommand (this, nCommandId);
		// The stored flag starts false. Only the Edit menu listener below changes it later.
		command.setEnabled(false);
		actionBars.setGlobalActionHandler(strActionFactoryId, command);
		// set menu listener to get menu status updates
		IMenuManager editMenu = menu.findMenuUsingPath("edit");	
		if (editMenu != null)
			editMenu.addMenuListener (command);
		
		// Applies the new global action handler to the action bars.
		actionBars.updateActionBars();
	}
	
    // ------------------------------------------------------------------------------------------------------------------------------------
	// ComboBox Helper Class: encapsulate ActiveX access to change a tool bar pull down menu
	public void addComboBox (JalnolixActiveXToolbarComboBox comboBox)
	{
		m_allComboBoxes.add(comboBox);
	}
	
	/**
	 * Every registered box whose command id equals nCommandId gets the text, so several boxes can
	 * share one id. If no box matches, nothing happens.
	 */
	public void setComboBoxSelection(int nCommandId, String strNewText)
	{
		Iterator<JalnolixActiveXToolbarComboBox> iter = m_allComboBoxes.iterator();
		while (iter.hasNext())
		{
			JalnolixActiveXToolbarComboBox toolBarComboBox = iter.next();
			if (toolBarComboBox.hasMFCId(nCommandId))
			{
				toolBarComboBox.setSelection(strNewText);
			}
		}
	}
	
	/**
	 * Like setComboBoxSelection, but each matching box fetches its current selection from the
	 * ActiveX side instead of receiving it.
	 */
	public void updateComboBoxSelection(int nCommandId)
	{
		Iterator<JalnolixActiveXToolbarComboBox> iter = m_allComboBoxes.iterator();
		while (iter.hasNext())
		{
			JalnolixActiveXToolbarComboBox toolBarComboBox = iter.next();
			if (toolBarComboBox.hasMFCId(nCommandId))
			{
				 toolBarComboBox.updateSelection();			
			}
		}
	}
	
	/**
	 * Sets every registered box's enabled state from its own command's live status, one status
	 * query per box.
	 */
	public void updateCommands(ICEditor activeEditor)
	{
		Iterator<JalnolixActiveXToolbarComboBox> iter = m_allComboBoxes.iterator();
		while (iter.hasNext())
		{
			JalnolixActiveXToolbarComboBox toolBarComboBox = iter.next();
			toolBarComboBox.update ();
		}	
	}
	
	// Helper to easy trace information to the error log of the client
	public void ERROR(String errorMessage)
	{
		// Prefixes the message with the class name and hands it to the plugin's static logger.
		ICPlugin.ERROR("ICCommandProvider: " + errorMessage);
	}
	
	public void TRACE(String traceMessage)
	{
		ICPlugin.TRACE("ICCommandProvider: " + traceMessage);
	}
	
// ------------------------------------------------------------------------------------------------------------------------------------
// regular entry in the command list, either a command or a radio-button
	
    // ------------------------------------------------------------------------------------------------------------------------------------
	public static class JalnolixActiveXAction extends Action implements IElementUpdater
	{
		/**
		 * Status is never cached, so each isEnabled, isChecked or isHandled call triggers a new
		 * query.
		 */
		private JalnolixActiveXCommand m_command = null;
		private ImageDescriptor m_icon = null;

		public JalnolixActiveXAction (ICCommandProvider commandProvider, String strCommandName, String strText)
		{
		    // Without a style argument the action is a plain push button.
		    this (commandProvider, strCommandName, strText, AS_PUSH_BUTTON);
		}

		public JalnolixActiveXAction (ICCommandProvider commandProvider, String strCommandName, String strText, int nStyle)
		{
			super (strText, nStyle);
			m_command = new JalnolixActiveXCommand  (commandProvider, strCommandName);
			
			// Prefixed id, the same string fill in JalnolixActiveXDynamicCommand passes to the
			// plugin to get the menu text.
			setId (commandProvider.m_strCommandNamePrefix + strCommandName);
			// correct icon
			setIcon (strCommandName, commandProvider.getPlugin ());
			// assume a disabled state first until the command status is known
			setEnabled (false);
			// Action.setEnabled notifies listeners only when the value changes. Forcing false
			// first guarantees the second call, which applies the live status, raises a change
			// event when the command is enabled. The live query needs an active window and page at
			// construction time.
			setEnabled (isEnabled());
		}

	// retrieve command icon from plugin directory
		public void setIcon (String strName, ICPlugin plugin)
		{
			// Example: name "Save" gives "icons_256/icons_16x16/Save.png", looked up inside the
			// plugin bundle.
			String sPath = "icons_256/icons_16x16/" + strName + ".png";
			
			org.eclipse.core.runtime.IPath path = new org.eclipse.core.runtime.Path (sPath);
			URL url = FileLocator.find (plugin.getBundle(), path, null);
			
			// When the file is missing, FileLocator.find returns null and the action simply keeps
			// no image.
			if (url != null) 
			{
				URL fileURL = null;
				try {				
					fileURL = FileLocator.resolve(url);
				} catch (IOException e) {
					// A failing resolve is rethrown unchecked, so the action constructor fails
					// with it.
					throw new RuntimeException(e);
				}
				m_icon = ImageDescriptor.createFromURL (fileURL);
				setImageDescriptor (m_icon);
			}
		}
		
		/**
		 * Uses the supported bit (1) of the live status.
		 */
		public boolean isHandled()
		{
			return m_command.isSupported ();
		}
		
		public boolean isEnabled ()
		{
			return m_command.isEnabled ();
		}

		public boolean isChecked ()
		{
			return m_command.isChecked ();
		}

		public void run()
		{
			m_command.run();
		}
		
		public void updateElement(UIElement element, Map parameters) 
		{
			m_command.getStatus ();
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	public static class JalnolixActiveXCommand
	{
		/**
		 * Set once in the constructor and not changed by this class afterwards.
		 */
		private ICCommandProvider m_commandProvider = null;
		private int m_nCommandId = 0;
		
		public JalnolixActiveXCommand(ICCommandProvider commandProvider, int nCommandId)
		{
			m_commandProvider =  commandProvider;
			m_nCommandId = nCommandId;
		}

		public JalnolixActiveXCommand(ICCommandProvider commandProvider, String strCommandId)
		{
			// Resolves the name through the provider. With the base mapping every name gets id 0.
			this (commandProvider, commandProvider.getCommandId (strCommandId));
		}

		public ICCommandProvider getComandProvider()
		{
			return m_commandProvider;
		}

		public ICPlugin getPlugin()
		{
			return m_commandProvider.getPlugin();
		}

		/**
		 * The integer id passed unchanged to the editor, view, plugin or automation calls.
		 */
		public int getMFCId()
		{
			return m_nCommandId;
		}

		// status bits: 1 = supported, 2 = enabled, 4 = checked
		public boolean isSupported ()
		{
			// Example: status 3 sets bits 1 and 2, so the command is supported and enabled but not
			// checked.
			return (getStatus() & 1) != 0;
		}
		
		public boolean isEnabled ()
		{
			return (getStatus() & 2) != 0;
		}
		
		public boolean isChecked ()
		{
			return (getStatus() & 4) != 0;
		}		

		/**
		 * Re-queried on every call. The editor check comes first, then the view check, then the
		 * plugin fallback. Each branch casts the part, so isMyEditor and isMyView must only accept
		 * parts of those types. The chain through the active window and page needs both to be
		 * present.
		 */
		protected int getStatus()
		{
			IWorkbenchPart activePart = getPlugin().getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart();

			int nStatus = 0;
			if(getPlugin().isMyEditor(activePart))
			{
				nStatus = ((ICEditor)activePart).queryActionStatus(m_nCommandId);
			}
			else if(getPlugin().isMyView(activePart))
			{
				nStatus = ((ICPlaceholder)activePart).queryActionStatus(m_nCommandId);
			}
			else
			{
				nStatus = getPlugin().queryActionStatus(m_nCommandId);
			}
			return nStatus;
		}

		/**
		 * Running is skipped until the plugin reports it is initialized, but getStatus has no such
		 * check.
		 */
		public void run()
		{
			if(!getPlugin().isInitialized())
				return;
	
			IWorkbenchPart activePart =  m_commandProvider.getPlugin().getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart();

			// Same routing order as getStatus, so a command is run by whichever target reported
			// its status.
			if(getPlugin().isMyEditor(activePart))
			{
				((ICEditor)activePart).doAction(m_nCommandId);
			}
			else if(getPlugin().isMyView(activePart))
			{
				((ICPlaceholder)activePart).doAction (m_nCommandId);
			}
			else
			{
				getPlugin().doAction (m_nCommandId);
			}
		}
	};
	
    // ------------------------------------------------------------------------------------------------------------------------------------
public static class JalnolixActiveXCommandHandler extends AbstractHandler implements IElementUpdater
{
    protected JalnolixActiveXCommand m_command = null;
    /**
     * Taken once from the workbench in the constructor, not from a window, and reused by execute.
     */
    protected ICommandService m_service = null;

	public JalnolixActiveXCommandHandler(ICCommandProvider commandProvider, int nCommandId)
	{
		super();
		m_command = new JalnolixActiveXCommand (commandProvider, nCommandId);
		
		final IWorkbench workbench = PlatformUI.getWorkbench();
		this.m_service = workbench.getService(ICommandService.class);
	}

	/**
	 * One status query sets both flags. setBaseEnabled informs handler listeners when the value
	 * changes, and the element's check mark follows bit 4.
	 */
	public void updateElement(UIElement element, Map parameters) 
	{
		int nStatus = m_command.getStatus ();
		setBaseEnabled ((nStatus & 2)!=0);
		element.setChecked ((nStatus & 4)!=0);
	}

	public boolean isHandled()
	{
		return m_command.isSupported ();
	}
	
	public boolean isEnabled()
	{
		return m_command.isEnabled();
	}
	
	public boolean isChecked ()
	{
		return m_command.isChecked ();
	}

	/**
	 * The evaluation context passed in is not consulted. Only the live status decides.
	 */
	public void setEnabled (Object object) 
	{
		setBaseEnabled (m_command.isEnabled());
	}
	
	/**
	 * Runs the command, then makes the command service call updateElement on every element of this
	 * command, so toggle and radio items redraw their state after the action.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException 
	{
		m_command.run();
		// notify interface that toggle state changed, allow radio buttons to refresh their state
		m_service.refreshElements (event.getCommand().getId(), null);
		return null;
	}
}
    
    // ------------------------------------------------------------------------------------------------------------------------------------
    // handle dynamic menu entries
	// based on JalnolixActiveXAction
	public static class JalnolixActiveXDynamicCommand extends ContributionItem implements org.eclipse.core.commands.IHandler
	{
		private ICCommandProvider m_commandProvider  = null;
		private Action m_action = null;
		
		
		/**
		 * The contribution id is the unprefixed command name. The action gets empty text because
		 * fill sets it each time the menu is built. The hotkey must not be null, since isEmpty is
		 * called on it. An empty string means no accelerator; a string such as "Ctrl+S" is
		 * converted by Action.convertAccelerator.
		 */
		public JalnolixActiveXDynamicCommand(ICCommandProvider commandProvider, String strCommandId, String strHotkey, int nStyle)
		{
			super (strCommandId);
			m_commandProvider = commandProvider;
			m_action = new JalnolixActiveXAction (m_commandProvider, strCommandId, "", nStyle);
			// set hotkey
			if (!strHotkey.isEmpty())
			{
				m_action.setAccelerator (Action.convertAccelerator (strHotkey));
			}
		}
		
		public boolean isEnabled ()
		{
			return m_action.isEnabled();
		}
				
		// initiate update dynamically
	    public boolean isDynamic() 
	    {
	        return true;
	    }
	    
	    // adds/updates the menu items for the entries in the collection
	    public void fill(Menu menu, int index) 
	    {
			m_action.setText (m_commandProvider.getPlugin ().AI_GetDynamicCommandText (m_action.getId ()));
			m_action.setEnabled (isEnabled());
			ActionContributionItem item = new ActionContributionItem (m_action);
			item.fill(menu, index);
	    }
	    
	    // -- interface org.eclipse.core.commands.IHandler
	    private Vector<IHandlerListener> m_handlerListeners = null;
	    public void addHandlerListener(IHandlerListener handlerListener) 
	    {
	        if(m_handlerListeners == null)
	        {
	        	m_handlerListeners = new Vector<IHandlerListener>();
	        }
	        
	        if(!m_handlerListeners.contains(handlerListener))
	        {
	        	m_handlerListeners.add(handlerListener);
	        }			
			// A new listener is told at once that both enabled and handled state changed,
			// prompting it to re-read them.
			handlerListener.handlerChanged (new org.eclipse.core.commands.HandlerEvent(this, true, true));
	    }

	    public void removeHandlerListener(IHandlerListener handlerListener) 
		{
			// Removing before any listener was added does nothing.
			if(m_handlerListeners != null)
			{
	        	m_handlerListeners.remove(handlerListener);
			}
	    }
	    
		public Object execute(ExecutionEvent event) throws ExecutionException 
		{
			m_action.run();
			return null;
		}

		public boolean isHandled()
		{
			// The constructor always assigns the action, so after construction this returns true.
			if (m_action != null)
				return true;
			
			return false;
		}
	}

    // ------------------------------------------------------------------------------------------------------------------------------------
    // menu entry that shows a sub menu
	public static class JalnolixActiveXDynamicSubMenuButton extends ContributionItem
	{
		private MenuManager m_subMenu = null;

		public JalnolixActiveXDynamicSubMenuButton (ICCommandProvider commandProvider, MenuManager subMenu)
		{
			m_subMenu = subMenu;
		}

		/**
		 * Lets the sub-menu manager insert its own cascade item at the requested index.
		 */
		public void fill(Menu menu, int index)
		{
			m_subMenu.fill(menu, index);
		}
	}
	
    // ------------------------------------------------------------------------------------------------------------------------------------
// abstract base for command handlers implemented in java

	public static abstract class JalnolixJavaCommandHandler extends AbstractHandler
	{
		/**
		 * Redeclared abstract so each Java handler subclass must supply its own execute.
		 */
		@Override
		public abstract Object execute(ExecutionEvent event) throws ExecutionException;
	}	
	
// -------------------------------------------------------------------------------------------------------------------------------------------
    // handle Radiobutton List

	// collection class for the commands and groups that implements the Handler
	public static class JalnolixActiveXRadioCommandGroup extends AbstractHandler implements IElementUpdater
	{
		private ICCommandProvider m_commandProvider  = null;
		private String m_strCommandId;
		
		/**
		 * Keyed by the radio state parameter value. Adding the same key again replaces the earlier
		 * handler.
		 */
		protected Map<String, JalnolixActiveXCommandHandler>  m_commands = new HashMap<String, JalnolixActiveXCommandHandler>();

		public JalnolixActiveXRadioCommandGroup (ICCommandProvider commandProvider, String strCommandId)
		{
			m_commandProvider = commandProvider;
			m_strCommandId = strCommandId;
		}

		public void addCommand (String strId, int nCommandId)
		{
			m_commands.put(strId, new JalnolixActiveXCommandHandler (m_commandProvider, nCommandId));
		}

		/**
		 * Clicking the entry that is already the current radio state does nothing.
		 */
		public Object execute(ExecutionEvent event) throws ExecutionException 
		{
			if(HandlerUtil.matchesRadioState(event))
			{
				return null;
			}

			// Get passed in parameter for the radio state
			String strRadioCommandParam = event.getParameter(RadioState.PARAMETER_ID);
			
			// run the selected command
			JalnolixActiveXCommandHandler actualCommand = m_commands.get (strRadioCommandParam);
			// Every radio parameter value must have been added through addCommand first, because
			// an unknown value yields a null handler here. The handler runs the command and
			// refreshes elements of the event's command.
			actualCommand.execute(event);
			
			// Stores the new state only after the command ran, so a failing command leaves the
			// previous state in place.
			HandlerUtil.updateRadioState(event.getCommand(), strRadioCommandParam);
			
			return null;
		}
		
		/**
		 * Requires an active workbench window and returns when it offers no command service. Every
		 * handler whose checked bit is set updates the radio state of m_strCommandId. If several
		 * are checked, the last one in HashMap iteration order wins, and that order is not
		 * defined. ExecutionException from the update is ignored.
		 */
		public void updateElement(UIElement element, Map parameters) 
		{
			ICommandService service = m_commandProvider.getPlugin ().getWorkbench().getActiveWorkbenchWindow().getService(ICommandService.class);
			if(service == null)
				return;
			
			java.util.Set<String> allCommands = m_commands.keySet();
			java.util.Iterator<String> iter = allCommands.iterator();
			while(iter.hasNext())
			{				
				String strId = iter.next();
				
				
				// if element is checked, update the current Radio State
				JalnolixActiveXCommandHandler handler = m_commands.get (strId);
				if(handler.isChecked())
				{
					try 
					{					
						HandlerUtil.updateRadioState(service.getCommand(m_strCommandId), strId);
					} catch (ExecutionException e) 
					{
					}
				}
			}
		}
	}
	
// -------------------------------------------------------------------------------------------------------------------------------------------
// generic base class to encapsulate toolbar comboboxes for activex awareness

    // ------------------------------------------------------------------------------------------------------------------------------------
	public static class JalnolixActiveXToolbarComboBox extends WorkbenchWindowControlContribution
	{
		private ICCommandProvider m_commandProvider = null;
		protected JalnolixActiveXCommand m_command = null;
		private boolean m_bIsEdiable = false;
		private Combo m_combo;
		/**
		 * Applied once in createControl. A negative value skips the initial selection, and SWT's
		 * Combo.select ignores an index that is out of range.
		 */
		private int m_defaultSelectionIndex;

		public JalnolixActiveXToolbarComboBox (ICCommandProvider commandProvider, int nCommandId, boolean bIsEditable)
		{
			m_commandProvider = commandProvider;
			m_command = new JalnolixActiveXCommand (commandProvider, nCommandId);
			m_bIsEdiable = bIsEditable;
			m_defaultSelectionIndex = 10;
			// Registering here means the provider holds this box even before a control exists.
			// Each public method therefore checks the combo for null or disposal first.
			m_commandProvider.addComboBox(this);
		}

		protected void setDefaultSelectionIndex (int nIndex)
		{
		    m_defaultSelectionIndex = nIndex;
		}

		public boolean hasMFCId (int nCommandId)
		{
			if (m_command.getMFCId() == nCommandId)
			{
				return true;
			}
			return false;
		}
		
		/**
		 * Builds a one-column container with zero margins and a top margin of -1 around a single
		 * combo. The combo is read-only unless the box was created editable. After the listeners
		 * are attached, items are loaded, and then the default index is selected.
		 */
		protected Control createControl(Composite parent)
		{
			Composite container = new Composite(parent, SWT.NONE);
			GridLayout gl_container = new GridLayout(1, false);
			gl_container.marginTop = -1;
			gl_container.marginHeight = 0;
			gl_container.marginWidth = 0;
			container.setLayout(gl_container);

			GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false, 1,1);
			int nStyle = SWT.BORDER | SWT.DROP_DOWN;
			if (!m_bIsEdiable)
			{
				nStyle = nStyle | SWT.READ_ONLY;
			}
				
			m_combo = new Combo(container, nStyle);
			m_combo.setLayoutData(gridData);
			m_combo.addSelectionListener(new SelectionListener() {

				public void widgetSelected(SelectionEvent e)
				{
					handleWidgetSelected(e);
				}

				public void widgetDefaultSelected(SelectionEvent e)
				{
					handleWidgetDefaultSelected(e);
				}
			});
			// Re-reads the items from the ActiveX side whenever the mouse is released over the
			// combo, so the list is current when it opens.
			m_combo.addListener (SWT.MouseUp, new Listener() 
			{
	    		public void handleEvent (Event event)
	    		{
	    		    refresh (false); // only refresh, no selection
	    		}
	    	});
			
			// Ties this contribution's dispose to the widget's disposal.
			m_combo.addDisposeListener(new DisposeListener() {

				public void widgetDisposed(DisposeEvent e) {
					dispose();
				}
			});

			// On a new combo the selection index is -1, so restoring selects nothing and the
			// default index below decides.
			refresh (true);
		    if (m_defaultSelectionIndex >= 0)
		    {
				setSelection (m_defaultSelectionIndex);
		    }

		    return container;
		}
		
		/**
		 * Called through updateCommands. Before createControl, or after disposal, it does nothing.
		 */
		public void update ()
		{
			if(m_combo == null || m_combo.isDisposed())
				return;
			
			m_combo.setEnabled(m_command.isEnabled());
		}
	
		public boolean isEnabled ()
		{
			return m_command.isEnabled ();
		}
		
		/**
		 * Pressing Enter in an editable combo is treated like choosing a list item.
		 */
		protected void handleWidgetDefaultSelected(SelectionEvent e)
		{
			handleWidgetSelected(e);
		}

		/**
		 * Example: in an editable combo the user types "12" and presses Enter with no list item
		 * selected. The index is -1, so the text "12" is sent. When an item is selected, that
		 * item's string is sent instead. The command id and value go to the ActiveX side in one
		 * invoke call.
		 */
		protected void handleWidgetSelected(SelectionEvent e)
		{
			if(m_combo == null || m_combo.isDisposed())
				return;
			
			ICPlugin plugin = m_commandProvider.getPlugin ();
			
			String value = m_combo.getText();
			int index = m_combo.getSelectionIndex();
			
			// With no selection, the combo text field is sent instead of the list item.
			if(index >= 0)
				value = m_combo.getItems()[index];
			
			// set custom combo selection
			plugin.getAutomIF().invoke (1013, new Variant[]{
					new Variant (m_command.getMFCId()),
					new Variant (value)});
		}
		
		/**
		 * Example: the combo holds ["A","B"] and the control returns ["A","C"]. The sizes match,
		 * the item loop finds a difference at index 1, and the list is rebuilt. Identical lists
		 * leave the combo and its selection untouched. removeAll clears the selection, so after a
		 * rebuild without restore nothing is selected. With restore, the old index is reapplied
		 * even if it now points to a different string.
		 */
		public void refresh (boolean bRestoreSelection)
		{
			if (m_combo == null || m_combo.isDisposed())
			{
				return;
			}
			try
			{
				// calculate number of combo box entries
				int nSelected = m_combo.getSelectionIndex();
				Vector<String> vs = getValuesFromActiveXControl ();
				// When the sizes differ the item loop does not run at all.
				boolean bChanged = (m_combo.getItemCount() != vs.size());
				for (int i=0; i<vs.size() && !bChanged; i++)
				{
					if (vs.get(i).compareTo(m_combo.getItem(i)) != 0)
					{
						bChanged = true;
					}
				}

				if (bChanged) 
				{
					// refresh just the correct size strings
					m_combo.removeAll();
					int nMax = 0;
					Iterator iter = vs.iterator();
					while(iter.hasNext())
					{
						String strNext = (String) iter.next();
						m_combo.add (strNext);
						if (strNext.length() > nMax)
							nMax = strNext.length();
					}

					if (bRestoreSelection)
					{
						m_combo.select (nSelected);
					}
				}
		    }
		    catch (SWTException se)
		    {
		        // catch initial invalid parent
		    }
		}
		
		/**
		 * Returns -1 before createControl has run.
		 */
		public int getSelectionIndex ()
		{
			return m_combo != null ? m_combo.getSelectionIndex() : -1;
		}
		
		public void setSelection(int nSelection)
		{
			if(m_combo == null || m_combo.isDisposed())
				return;
			m_combo.select (nSelection);
		}
		
		public void setSelection (String strSelection)
		{
			if(m_combo == null || m_combo.isDisposed())
				return;
			
			// A read-only combo cannot take arbitrary text, so the string is matched exactly
			// against the items. With no match the selection stays as it was.
			if((m_combo.getStyle() & SWT.READ_ONLY) != 0)
			{
				int nIndex = 0;
				String[] arr = m_combo.getItems();
				for(String strItem : arr)
				{
					if(strItem.equals(strSelection))
					{
						m_combo.select(nIndex);
						return;
					}
					nIndex++;
				}
			}
			else
			{
				// An editable combo shows the string directly, even if it is not one of the items.
				m_combo.setText(strSelection);
			}
		}

// -- these functions are used to exchange data with the ActiveX side		

		public void updateSelection ()
		{
		    // Fetches the ActiveX selection and applies it with the same read-only or editable
		    // rules as setSelection.
		    setSelection (getSelectionFromActiveXControl ());
		}
	
		private String getSelectionFromActiveXControl ()
		{
		// --- update custom combo selection from control ---
			ICPlugin plugin = m_commandProvider.getPlugin ();
			
			// query the current selection from the container
			Variant[] vrtCombo = new Variant[2];
			vrtCombo[0] = new Variant(m_command.getMFCId());
			// Out parameter allocated as a BSTR through the plugin. Its string is read after
			// invoke fills it. Unlike getValuesFromActiveXControl, this path has no initialization
			// check.
			vrtCombo[1] = plugin.REFL_GlobalAlloc (COM.VT_BSTR);
			plugin.getAutomIF().invoke (1014, vrtCombo);
	
			return vrtCombo[1].getString ();
		}
	
		/**
		 * Returns an empty list while the plugin is not initialized. refresh then clears a combo
		 * that already holds items, because the sizes differ.
		 */
		private Vector<String> getValuesFromActiveXControl ()
		{
			// --- update combo items from ActiveX control ---
			Vector<String> items = new Vector<String>();
			boolean bFinished = false;	
			int nCount = 0;
			ICPlugin plugin = m_commandProvider.getPlugin ();
			if (!plugin.isInitialized ())
			{
			    return items;
			}
			// the boolean result stays true as long as an item was returned
			do 
			{
				Variant[] vrtCombo = new Variant[3];
				vrtCombo[0] = new Variant(m_command.getMFCId());
				vrtCombo[1] = plugin.REFL_GlobalAlloc (COM.VT_BSTR);
				vrtCombo[2] = plugin.REFL_GlobalAlloc (COM.VT_BOOL);
				// Each invoke returns one item and a flag. Example: replies ("A",true),
				// ("B",true), ("",false) give ["A","B"]. The string that comes with a false flag
				// is dropped, and the loop ends only when the flag is false.
				plugin.getAutomIF().invoke (1008, vrtCombo);
				String strCurrentItem = vrtCombo[1].getString();
				bFinished = vrtCombo[2].getBoolean();
				if (bFinished) 
				{
					items.add (strCurrentItem);
				}
			}
			while (bFinished);
			return items;
		}	
	}
}
//-------------------------
