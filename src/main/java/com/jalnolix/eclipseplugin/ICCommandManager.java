/*
 * Builds the plugin's menus, toolbars and key bindings from a command structure read through OLE
 * automation, and keeps their enabled, checked and visible state current. ReadCommandStructure
 * reads the command list first, registering each command by name and integer id, then the main
 * menu and the toolbars, whose entries look those commands up by id, and finally runs
 * CB_UpdateCommands and installs accelerator bindings. Commands are JFace actions that route their
 * integer action id to the active plugin editor, the plugin view or the plugin itself. Groups hold
 * commands, separators and sub-groups in order and pass every contribute, visibility and status
 * call down to them. Standard commands plug into Eclipse's retarget actions through global action
 * handlers.
 */
package com.jalnolix.eclipseplugin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.CommandManager;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.commands.contexts.ContextManager;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.BindingManager;
import org.eclipse.jface.bindings.Scheme;
import org.eclipse.jface.bindings.keys.KeyBinding;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IKeyBindingService;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.RetargetAction;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.keys.IBindingService;

/**
 * Subclasses must implement CB_UpdateCommands and may override the other CB_ hooks and
 * getContextIDs. The constructor calls PlatformUI.getWorkbench, so an instance can only be created
 * once the workbench is running.
 */
public abstract class ICCommandManager {

	// Callbacks to be overridden by derived classes
	protected boolean CB_IsToggleCommand(String i_strCommandName) {
		// The default treats no command as a toggle. ReadCommand passes each command label here,
		// and a true result makes the command a check-box action through defineToggleCommand.
		return false;
	}

	/**
	 * ReadCommandStructure calls this after every command, menu and toolbar has been read and
	 * before accelerators are bound. If it throws, the exception is caught there, only a
	 * definition error is logged, and the binding steps are skipped.
	 */
	protected abstract void CB_UpdateCommands() throws Exception;

	protected String CB_GetDynamicCommandText(String i_strCommandName) {
		// A non-null result replaces the command's text at the end of ICCommand.updateStatus. The
		// argument is the action id string from getId(), not the command name.
		return null;
	}

	protected boolean CB_IsForcedDisabledCommand(String i_strCommandName) {
		// Commands pass their getId() string here. A true result keeps a command disabled even
		// when its queried status has the enabled bit set.
		return false;
	}

	protected boolean CB_IsExcludedComboBoxItemCommand(String i_strCommandName) {
		// updateComboBoxSelectedItem skips checked commands for which this returns true, so those
		// commands never become the face of a combo-box drop-down.
		return false;
	}

	protected String CB_GetInsertionPoint(String actionName) {
		// A non-null insertion point makes the accelerator variant of defineCommand create an
		// ICRetargetCommand instead of a plain ICCommand.
		return null;
	}

	/*********************************************************************
	* Looks up a workbench service (like IBindingService) via reflection
	*********************************************************************/
	private Object REFL_getService( Class arg )
	{
		// Calls Workbench.getService(Class) reflectively on the object returned by
		// PlatformUI.getWorkbench(). Each reflection failure is logged and the method falls
		// through to return null, so every caller must handle a null service.
		try {
			Class[] paramList = new Class[] {
					Class.class
			};

			Object targetObject;

			targetObject = PlatformUI.getWorkbench();

			// getDeclaredMethod only finds a method declared on this exact class, not an inherited
			// one.
			Class requestedClass = Class.forName("org.eclipse.ui.internal.Workbench");
			try {
				Method requestedMethod = requestedClass.getDeclaredMethod("getService", paramList);
				// The requested interface is passed as the single Class argument, and the service
				// object is returned uncast.
				return requestedMethod.invoke(targetObject, arg);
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
	 * Built in the constructor with a fresh ContextManager and CommandManager and seeded with the
	 * workbench's bindings. bindKey adds bindings to it, and ReadCommandStructure saves all of its
	 * bindings into the default scheme.
	 */
	private BindingManager m_bindingManager = null;
	private IBindingService m_bindingService = null;
	private IContextService m_contextService = null;
	private ICommandService m_commandService = null;
	/**
	 * Holds the activation returned by the most recent activateContext call. deactivateContext
	 * releases it, but the field is not cleared afterwards.
	 */
	private IContextActivation m_activeContext = null;

	private String m_defaultSchemeId = null;
	private Scheme m_defaultScheme = null; 

	/**
	 * Filled from getContextIDs and indexed by the context type passed to activateContext. bindKey
	 * uses entry 0 as the context of every key binding it creates.
	 */
	private String[] contextIDs = null;

	private String globalContextID = null;

	/**
	 * A snapshot taken once in the constructor. keyAlreadyBinded searches only this array, and
	 * bindings added later through bindKey do not appear in it.
	 */
	private Binding[] m_bindings = null;

	/**
	 * The upper bound on the type index in activateContext. With 2, only the types 0 and 1 select
	 * an entry of contextIDs.
	 */
	protected final int m_nrContexts = 2;
	/**
	 * ReadMainMenu names top-level menu groups with this prefix followed by a running number, and
	 * findSubMenuByCommand only searches groups whose id starts with it.
	 */
	public static final String MENU_COMMAND_GROUP_PREFIX = "MAIN_MENU_";
	protected ICPlugin m_myPlugin;
	/**
	 * Set from outside the class. While it is null, getActiveEditor asks the workbench directly
	 * and getActionBars returns null.
	 */
	public ICActionBarContributor m_contr;
	/**
	 * Created on the first call to getRetargetEditCommandGroup and reused after that.
	 */
	private ICCommandGroup m_retargetEditCommandGroup;


	/**
	 * The scheme id and the global context id are set before any service lookup. getContextIDs
	 * runs during construction, so a subclass override must not depend on fields that its own
	 * constructor has not yet set.
	 */
	public ICCommandManager(ICPlugin i_myPlugin) {
		m_myPlugin = i_myPlugin;
		
		m_defaultSchemeId = "org.eclipse.ui.defaultAcceleratorConfiguration";
		globalContextID = "org.eclipse.ui.contexts.window";
		contextIDs = getContextIDs();

		// If the binding service cannot be obtained, the scheme, the bindings and the binding
		// manager all stay null, and bindKey does nothing.
		m_bindingService = (IBindingService) REFL_getService(IBindingService.class);
		
		if (m_bindingService != null) {
			m_defaultScheme = m_bindingService.getScheme(m_defaultSchemeId);
			m_bindings = m_bindingService.getBindings();
		}

		m_contextService = (IContextService) REFL_getService(IContextService.class);
		// The binding manager depends on the binding service, not on the context service fetched
		// just above, because it is seeded with that service's bindings.
		if (m_bindingService != null) {
			m_bindingManager = new BindingManager( new ContextManager(), new CommandManager() );
			m_bindingManager.setBindings(m_bindings);
		}

		// Without the command service, bindKey and the accelerator step of ReadCommandStructure
		// are skipped.
		m_commandService = (ICommandService)REFL_getService(ICommandService.class);
	}

	//*********************************************************************
	// retarget action. two action have the same implementation
	//*********************************************************************

	public ICCommandGroup getRetargetEditCommandGroup() {
		// Builds the group lazily and caches it, so the retarget edit commands are defined at most
		// once per manager.
		if (m_retargetEditCommandGroup == null) {

			try {
				// The true flag marks the id as a system menu group id, so getContributionGroupId
				// returns "retargetEditMenu" without a prefix. The group constructor also
				// registers the group in allICCommandGroups.
				m_retargetEditCommandGroup = new ICCommandGroup("retargetEditMenu", "retargetEditMenu", true);
				// Each line below looks up an ID_EDIT_ command for its action id and defines a
				// standard command that finds the matching retarget item in the "edit" menu. If a
				// lookup returns null, getActionId throws, and the catch below ends the sequence.
				// The group is already cached at that point, so it keeps only the commands added
				// before the failure. For example, if ID_EDIT_UNDO is missing, the group holds
				// cut, copy, paste and delete, and later calls return that partial group.
				if (m_retargetEditCommandGroup != null) {
					// Retargeted edit action		
					m_retargetEditCommandGroup.add(ICCommandManager.this.defineStandardCommand("EditCut", "edit", ActionFactory.CUT.getId(), getCommand("ID_EDIT_CUT").getActionId()));
					m_retargetEditCommandGroup.add(ICCommandManager.this.defineStandardCommand("EditCopy", "edit", ActionFactory.COPY.getId(), getCommand("ID_EDIT_COPY").getActionId()));
					m_retargetEditCommandGroup.add(ICCommandManager.this.defineStandardCommand("EditPaste", "edit", ActionFactory.PASTE.getId(), getCommand("ID_EDIT_PASTE").getActionId()));
					m_retargetEditCommandGroup.add(ICCommandManager.this.defineStandardCommand("EditDelete", "edit", ActionFactory.DELETE.getId(), getCommand("ID_EDIT_CLEAR").getActionId()));
					m_retargetEditCommandGroup.add(ICCommandManager.this.defineStandardCommand("EditUndo", "edit", ActionFactory.UNDO.getId(), getCommand("ID_EDIT_UNDO").getActionId()));
					m_retargetEditCommandGroup.add(ICCommandManager.this.defineStandardCommand("EditRedo", "edit", ActionFactory.REDO.getId(), getCommand("ID_EDIT_REDO").getActionId()));
					m_retargetEditCommandGroup.add(ICCommandManager.this.defineStandardCommand("EditSelectAll", "edit", ActionFactory.SELECT_ALL.getId(), getCommand("ID_EDIT_SELECT_ALL").getActionId()));
				}
			} catch (java.lang.NullPointerException e) {
				// a required edit command is not defined
			}
		} // end if ==null

		// Can return a partially filled group, and returns null only if the constructor itself
		// threw.
		return m_retargetEditCommandGroup;
	}

	protected String[] getContextIDs() {
		// The default has no contexts. A subclass returns an array indexed by context type, with
		// at least m_nrContexts entries; an entry may be null.
		return null;
	}

	// context type index; anything out of range activates the global context
	public void activateContext(int type) {
		// Re-reads the ids on each call, so a subclass can return different contexts over time.
		contextIDs = getContextIDs();

		if (m_contextService != null) {
			// An out-of-range type activates the global window context. For example, -1 or 2 with
			// m_nrContexts 2 activates "org.eclipse.ui.contexts.window". A new activation does not
			// deactivate the previous one; the caller pairs calls with deactivateContext.
			if (type < 0 || type >= m_nrContexts || contextIDs == null) {
				m_activeContext = m_contextService.activateContext(globalContextID);
			} else {
				// A null entry activates nothing and leaves the previous activation stored.
				if (contextIDs[type] != null) {
					m_activeContext = m_contextService.activateContext(contextIDs[type]);
				} 
			}	
		}
	}

	public void deactivateContext() {
		// Only the most recent activation is released. Earlier ones that were overwritten in
		// m_activeContext are not tracked.
		if (m_contextService != null && m_activeContext != null)
			m_contextService.deactivateContext(m_activeContext);
	}


	//*********************************************************************
	// CROSS
	//*********************************************************************

	private ICActionBarContributor getActionBarContributor() {
		return m_contr;
	}

	protected ICEditor getActiveEditor()
	{
		// When a contributor is set, its answer is final, even if it is null. The workbench
		// fallback runs only when no contributor exists.
		ICActionBarContributor contr = getActionBarContributor();

		if (contr != null) {
			return contr.getActiveEditor();
		} else {
			IWorkbenchWindow wbWindow =
					PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (wbWindow != null && wbWindow.getActivePage() != null) {
				IEditorPart editorPart = wbWindow.getActivePage().getActiveEditor();
				// Only parts that are ICEditor instances are returned. Any other active editor
				// gives null.
				if (editorPart != null && editorPart instanceof ICEditor)
				{
					return (ICEditor)editorPart;
				}

			}
		}

		return null;
	}

	public IActionBars getActionBars() {
		// Returns null while no contributor is set. ICStandardCommand.contributeToMenu passes this
		// result straight to linkTo.
		ICActionBarContributor contr = getActionBarContributor();
		if (contr != null) {
			return contr.getActionBars();
		}
		return null;
	}

	//*********************************************************************
	// IICCommand interface
	//*********************************************************************

	public interface IICCommand {
		/**
		 * Separators, commands and groups share this interface, so a group can keep them all in
		 * one Vector and forward each call to every child, down through nested groups.
		 */
		void contributeToMenu(IMenuManager menuManager, String insertBeforeMe);
		void contributeToToolBar(IToolBarManager toolBarManager);
		void uncontributeFromToolBar(IToolBarManager toolBarManager);
		void updateMenuVisibility(boolean bMakeVisible);
		void updateToolbarVisibility(boolean bMakeVisible);
		void updateStatus();
		void registerAction(IKeyBindingService kbService);
		boolean isSupported();
		void setDefaultAcceleratorBinding();
	}

	//*********************************************************************
	// ICActionContributionItem
	//*********************************************************************

	private static class ICActionContributionItem extends ActionContributionItem {

		/**
		 * Used for every menu and toolbar item that ICCommand contributes.
		 */
		public ICActionContributionItem(IAction action) {
			super(action);
		}

		// Always allow the item to be enabled
		protected boolean isEnabledAllowed() {
			// Overriding the JFace hook means the parent manager's isEnabledAllowed is not
			// consulted, so the item's enabled state follows only its action.
			return true;
		}
	} // ICActionContributionItem


	public class ICSeparator implements IICCommand {
		/**
		 * When this is null, the separator is appended at the end of the menu; otherwise it is
		 * inserted before the item with this id.
		 */
		private String m_menuInsertionPoint = null;
		
		public ICSeparator() {
		}
		
		public ICSeparator(String  strInsertionPoint) {
			m_menuInsertionPoint = strInsertionPoint;
		}

		public void contributeToMenu(IMenuManager menuManager, String insertBeforeMe) {
			// The insertBeforeMe argument is ignored; only the separator's own insertion point is
			// used.
			if (m_menuInsertionPoint == null)
				menuManager.add(new Separator());
			else
				menuManager.insertBefore(m_menuInsertionPoint, new Separator());
		}
		/**
		 * Separators only take part in menus. The toolbar, binding, visibility and status calls do
		 * nothing, and drop-down groups and contributeToSubMenu handle separators on their own.
		 */
		public void contributeToToolBar(IToolBarManager toolBarManager) {
		}
		public void uncontributeFromToolBar(IToolBarManager toolBarManager) {
		}
		public void registerAction(IKeyBindingService kbService) {
		}
		public void updateMenuVisibility(boolean bMakeVisible) {
		}
		public void updateToolbarVisibility(boolean bMakeVisible) {
		}
		public void updateStatus() {
		}

		public boolean isSupported() {
			// Always supported, so ICCommandGroup.add accepts every separator.
			return true;
		}
		
		public void setDefaultAcceleratorBinding() {
		}

	}
	
	//*********************************************************************
	// normal Command (Action)
	//*********************************************************************
	
	public class ICCommand extends Action implements IICCommand {
	
		/**
		 * The integer passed to doAction and queryActionStatus on the editor, view or plugin. It
		 * is also the key of this command in allICCommandIDs.
		 */
		protected int m_actionId;
		protected String m_actionName;
		/**
		 * When false, the contribute methods and setDefaultAcceleratorBinding do nothing, and
		 * ICCommandGroup.add and addCommand skip the command.
		 */
		private boolean isSupported = true;
		private String m_menuInsertionPoint = null;
		/**
		 * Chooses between insertBefore and insertAfter relative to m_menuInsertionPoint in
		 * contributeToMenu.
		 */
		private boolean m_bInsertBefore = true;
		/**
		 * The item created by the latest contribute call; each new contribution overwrites it.
		 * updateStatus reads its parent manager to rebuild dynamic command groups.
		 */
		private ICActionContributionItem m_contributionItem = null;
		private boolean m_bIsDynamicCommandGroup = false;
		/**
		 * Set only by the accelerator constructor and used by setDefaultAcceleratorBinding and in
		 * the ICHandler trace.
		 */
		private String m_accelerator = null;
	
	
		public ICCommand(String actionName, String actionText, int actionId) {
			// Delegates with the default style of 0, so only the toggle path creates check-box
			// actions.
			this(actionName, actionText, actionId, 0);
		}
	
		public ICCommand(String actionName, String actionText, int actionId, int style) {
			super(actionText, style);
	
			m_actionName = actionName;
			m_actionId = actionId;
	
			// The id joins a fixed prefix, the product name from the plugin and the action name.
			// For action name "EditCut", the id ends in ".action.EditCut". ICStandardCommand and
			// SaveAsExternalAction replace it later.
			setId("com.jalnolix." + m_myPlugin.CB_GetProductName() + ".action." + actionName);
			// The tooltip starts as the action text. ReadCommand passes an empty text and then
			// sets a tooltip separately.
			setToolTipText(actionText);
			// The icon path comes from the action name. If no such file exists, the command has no
			// image and showInToolbar keeps it off toolbars.
			setIcon("icons_256/icons_16x16/" + actionName + ".gif");

			// The command service hands back a command object even for an undeclared id, so
			// isDefined decides. Only commands declared to the workbench get a definition id, and
			// registerAction depends on that id.
			if (PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(getId()).isDefined()) {
				setActionDefinitionId(getId());
			}
		}

		public ICCommand(String actionName, String actionText, int actionId, String accelerator) {
			this(actionName, actionText, actionId, 0);
			// Only this constructor stores an accelerator. The key itself is bound later, in
			// setDefaultAcceleratorBinding.
			m_accelerator = accelerator;
		}

		public void setDefaultAcceleratorBinding() {
			// An unsupported command, or one without an accelerator, binds nothing.
			if (isSupported() && m_accelerator != null) {
				bindKey(this, m_accelerator);
			}
		}

		public ICCommand setIcon(String strIconFileName) {
			// The path is resolved inside the plugin. If the file is not found, the current image
			// is kept. Returns this so calls can be chained.
			URL urlIconFile =
				m_myPlugin.find(new Path(strIconFileName));
			if (urlIconFile != null) {
				setImageDescriptor(ImageDescriptor.createFromURL(urlIconFile));
			}
			return this;
		}
	
		public ICCommand setToolTip(String toolTip) {
			// A null tooltip leaves the current tooltip unchanged, so callers can pass optional
			// values straight through.
			if (toolTip != null) {
				setToolTipText(toolTip);
			}
			return this;
		}
		
		public boolean isSupported() {
			return isSupported;
		}
		
		public void setSupported(boolean i_bSupport)
		{
			isSupported = i_bSupport;
		}
		
		public int getActionId() {
			return m_actionId;
		}
		
		public void setActionId(int i_actionId) {
			m_actionId = i_actionId;
		}
		
		public String getActionName() {
			return m_actionName;
		}
		
		public void setIsDynamicCommandGroup(boolean bIsDynamicCommandGroup) {
			m_bIsDynamicCommandGroup = bIsDynamicCommandGroup;
		}
		
		public boolean getIsDynamicCommandGroup() {
			return m_bIsDynamicCommandGroup;
		}
	
		public ICCommand setInsertionPoint(String insertBefore) {
			m_menuInsertionPoint = insertBefore;
			return this;
		}

		public ICCommand setInsertionPoint(String insertLocation, boolean bInsertBefore)  {
			m_menuInsertionPoint = insertLocation;
			m_bInsertBefore = bInsertBefore;
			return this;
		}

		
		protected IContributionItem getToolbarContributionItem()
		{
			// Looks up this command's item by id on the contributor's toolbar. This needs m_contr
			// and its action bars to be set; otherwise the chain of calls throws a
			// NullPointerException.
			return ICCommandManager.this.getActionBarContributor().getActionBars().getToolBarManager().find(getId());
		}
		
		/**
		 * Whether the command belongs on toolbars follows only from its having an image.
		 */
		public boolean showInToolbar() {

			// we assume, if a toolbar icon is visible, it should be used for toolbar
			if (getImageDescriptor() != null) {
				return true;
			}
			return false;
		}

		/**
		 * The insertBeforeMe argument is ignored; placement uses the command's own insertion point
		 * and direction. Each call creates a new contribution item.
		 */
		public void contributeToMenu(IMenuManager menuManager, String insertBeforeMe) {
			if (isSupported) {
				m_contributionItem = new ICActionContributionItem(this);
				if (m_menuInsertionPoint == null) {
					menuManager.add( m_contributionItem );
				} else {
					// insertBefore and insertAfter need an item with the insertion point id
					// already present in the manager.
					if (m_bInsertBefore)
						menuManager.insertBefore(m_menuInsertionPoint, m_contributionItem);
					else
						menuManager.insertAfter(m_menuInsertionPoint, m_contributionItem);
				}
			}
		}
		
		public void contributeToToolBar(IToolBarManager toolBarManager) {
			// Commands without an image are not placed on toolbars, even when the group asks for
			// them.
			if (isSupported() && showInToolbar()) {
				m_contributionItem = new ICActionContributionItem(this);
				toolBarManager.add( m_contributionItem );
			}
		}


		/**
		 * The toolbar item is removed by the command's current id, which for standard commands is
		 * the standard id set in initialize.
		 */
		public void uncontributeFromToolBar(IToolBarManager toolBarManager) {
			if (isSupported() && showInToolbar())
			{
				toolBarManager.remove(getId());
				m_contributionItem = null;
			}
		}

		/**
		 * Commands without a definition id cannot be looked up by the key binding service, so they
		 * are not registered.
		 */
		public void registerAction(IKeyBindingService kbService) {
			if (getActionDefinitionId() != null)
			{
				kbService.registerAction(this);
			}
		}
		
		public void updateMenuVisibility(boolean bMakeVisible) {
			// Menu entries stay in place; their enabled state is handled by updateStatus instead.
			return; // can't hide things in a menu
		}
	
		public void updateToolbarVisibility(boolean bMakeVisible) {
			if (showInToolbar()) {
				IContributionItem contrItem = getToolbarContributionItem();
				if (contrItem != null)
					contrItem.setVisible(bMakeVisible);
			}
		}
	
		/**
		 * Routes the action id in this order: to the active part if it is a plugin editor, to the
		 * active part if it is a plugin view, and otherwise to the plugin. This assumes there is
		 * an active workbench window and page.
		 */
		public void run() {

			IWorkbenchPart activePart =
					m_myPlugin.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart();

			if (m_myPlugin.isMyEditor(activePart))
			{
				((ICEditor)activePart).doAction(m_actionId);
			}
			else if (m_myPlugin.isMyView(activePart))
			{
				((ICPlaceholder)activePart).doAction(m_actionId);
			}
			else
			{
				m_myPlugin.doAction(m_actionId);
			}
		}
	
		/**
		 * A dynamic group command first rebuilds the menu items that follow it. Every other
		 * command queries a status bit set from the active part and applies it.
		 */
		public void updateStatus() {
			int status = 0;

			// A dynamic group command must already be contributed; without a parent manager, the
			// method returns without changing anything.
			if (getIsDynamicCommandGroup()) {
				IContributionManager contributionManager = m_contributionItem != null ? m_contributionItem.getParent() : null;

				if (contributionManager == null)
					return;

				// The command's own item is taken to be the first item of its parent, so every
				// later item is removed before the list is built again.
				IContributionItem[] items = contributionManager.getItems();
				
				// Remove all items, but the first one.
				for (int i = 1 ; i < items.length ; i++)
					contributionManager.remove(items[i].getId());

				// Add items until a command ID can't by found
				int actionId = m_actionId;
				// Asks the automation interface about consecutive ids starting at this command's
				// id. The call fills arg[1] with a text and arg[2] with a found flag. For example,
				// with m_actionId 100 and ids 100 to 102 found: the text comes from 100, items for
				// 101 and 102 are added, and the loop ends at 103.
				while (true) {
					Variant[] arg = new Variant[3];
					arg[0] = new Variant(actionId);
					arg[1] = m_myPlugin.REFL_GlobalAlloc(COM.VT_BSTR);
					arg[2] = m_myPlugin.REFL_GlobalAlloc(COM.VT_BOOL);
	
					m_myPlugin.getAutomIF().invoke(1008, arg);

					String cmdText = arg[1].getString();
					boolean bFoundItem = arg[2].getBoolean();

					// Only the first id sets this command's text. If that id is not found, the
					// empty-group placeholder text is shown.
					if (actionId == m_actionId)
						setText((bFoundItem) ? cmdText : ICMessages.EmptyDynamicCommandGroup);
					
					// Returning here also skips the enabled, checked and dynamic text updates
					// below, so dynamic group commands never reach them.
					if (!bFoundItem)
						return;

					// The generated items are plain ICCommands named after their text. They are
					// not added to the command maps.
					if (actionId != m_actionId)
						contributionManager.add(new ICCommand(cmdText, cmdText, actionId));

					actionId++; 
				}
			}

			// Each link in the chain may be missing. The status then comes from the plugin,
			// because isMyEditor and isMyView are given a null part.
			IWorkbenchWindow wbWindow  = m_myPlugin.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage wbPage  = wbWindow != null ? wbWindow.getActivePage() : null;
			IWorkbenchPart activePart = 
					(wbPage != null) ? wbPage.getActivePart() : null;
	
			// status flags: 2 = enabled, 4 = checked
			if (m_myPlugin.isMyEditor(activePart))
			{
				status = ((ICEditor)activePart).queryActionStatus(m_actionId);
			}
			else if (m_myPlugin.isMyView(activePart))
			{
				status = ((ICPlaceholder)activePart).queryActionStatus(m_actionId);
				// Falls back to the active plugin editor when the view does not report the command
				// as enabled. For example, a view status of 4 (checked, not enabled) makes the
				// editor's status replace it completely.
				if (wbPage != null && (status & 2) == 0) {
					IEditorPart activeEditor = wbPage.getActiveEditor();
					if (m_myPlugin.isMyEditor(activeEditor))
						status = ((ICEditor)activeEditor).queryActionStatus(m_actionId);
				}	
			}
			else
			{
				status = m_myPlugin.queryActionStatus(m_actionId);
			}
	
			// Enabled needs bit 2 and no forced disable. For example, a status of 6 enables the
			// command, and 4 disables it.
			setEnabled( (status & 2) != 0 &&
			            !m_myPlugin.m_commandManager.CB_IsForcedDisabledCommand(getId()) );

			// Only check-box actions read bit 4. For other styles the bit is ignored.
			if (getStyle() == IAction.AS_CHECK_BOX) {
				setChecked((status & 4) != 0);
			}
			
			// Applied last, so a dynamic text from the hook overrides any text set before.
			String strDynamic = m_myPlugin.m_commandManager.CB_GetDynamicCommandText(getId());
			
			if (strDynamic != null) {
				setText(strDynamic);
			}
		}
	}
	
	
	
	//*********************************************************************
	// ICStandardCommand
	//*********************************************************************

	public class ICStandardCommand extends ICCommand {
		/**
		 * The menu path, such as "edit", that is searched for the Eclipse retarget action with the
		 * standard id.
		 */
		protected String m_standardMenuName;
		/**
		 * The retarget action found in that menu. It stays null if the item is missing or is not a
		 * RetargetAction.
		 */
		protected RetargetAction m_myAction;
		/**
		 * When set, enablement and execution are delegated to this action instead of being routed
		 * by action id.
		 */
		protected Action  m_actionImplementation = null;

		public ICStandardCommand(String actionName, String standardMenuName, String standardId, int actionId) {
			// The empty text is replaced in initialize by the retarget action's text.
			super(actionName, "", actionId);
			initialize( standardMenuName, standardId );
		}

		public ICStandardCommand(String actionName, String standardMenuName, String standardId, Action actionImplementation) {
			// These commands carry action id -1, and defineStandardCommand does not put them in
			// the id map.
			super(actionName, "", -1);
			m_actionImplementation = actionImplementation;
			initialize( standardMenuName, standardId );
		}

		private void initialize( String standardMenuName, String standardId )
		{
			// Replaces the generated id with the standard id, so toolbar lookups and the global
			// action handler both use the Eclipse id.
			setId(standardId);
			m_standardMenuName = standardMenuName;

			// The internal WorkbenchWindow type is needed for getMenuBarManager. This requires an
			// active window and a menu with the given path; if either is missing, the calls below
			// throw a NullPointerException.
			WorkbenchWindow wbWindow  =
					(WorkbenchWindow) m_myPlugin.getWorkbench().getActiveWorkbenchWindow();
			IMenuManager menuBar = wbWindow.getMenuBarManager();
			IMenuManager standardMenu = menuBar.findMenuUsingPath(m_standardMenuName);
			IContributionItem item = standardMenu.find(getId());

			// Text, icons and tooltip are copied from the retarget action. Without one, only an
			// error is logged and updateStatus changes nothing.
			if (item instanceof ActionContributionItem) {
				IAction action = ((ActionContributionItem)item).getAction();

				if (action instanceof RetargetAction) {
					m_myAction = (RetargetAction)action;

					setImageDescriptor( m_myAction.getImageDescriptor() );
					setDisabledImageDescriptor( m_myAction.getDisabledImageDescriptor() );
					setText( m_myAction.getText() );
					setToolTipText( m_myAction.getToolTipText() );
				} else {
					ERROR("Invalid standard command " + m_actionName);
				}
			} else {
				ERROR("Invalid standard command " + m_actionName);
			}
		}

		/**
		 * Standard commands add no menu items of their own. They install a global action handler
		 * for the existing retarget entry instead, and both arguments are ignored.
		 */
		public void contributeToMenu( IMenuManager menuManager, String insertBeforeMe )	{
			linkTo(getActionBars());
		}

		public void contributeToToolBar(IToolBarManager toolBarManager) {
			super.contributeToToolBar( toolBarManager );
		}

		public void linkTo( IActionBars actionBars )
		{
			// Each call creates a new handler that replaces the previous handler for this id in
			// the given action bars, which must not be null.
			ICRetargetActionHandler handler = new ICRetargetActionHandler(getId());

			actionBars.setGlobalActionHandler(getId(), handler);

			// the handler updates its enabled state when the standard menu is about to show
			WorkbenchWindow wbWindow  =
					(WorkbenchWindow) m_myPlugin.getWorkbench().getActiveWorkbenchWindow();
			IMenuManager menuBar = wbWindow.getMenuBarManager();
			IMenuManager standardMenu = menuBar.findMenuUsingPath(m_standardMenuName);
			// The listener is added on every call, so linking the same command again adds another
			// listener to the standard menu.
			if (standardMenu != null) {
				standardMenu.addMenuListener(handler);
			}
		}

		/**
		 * The part tracked by the retarget action comes first. Without a retarget action, the
		 * active page's part is used.
		 */
		protected IWorkbenchPart getActivePart()
		{
			if (m_myAction != null) {

				return m_myAction.getActivePart();
			}
			IWorkbenchWindow wbWindow  = m_myPlugin.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage wbPage  = wbWindow != null ? wbWindow.getActivePage() : null;
			return (wbPage != null) ? wbPage.getActivePart() : null;
		}

		// status is queried from the active part
		public boolean isEnabled()
		{
			// When a delegate action exists, its enabled state is the whole answer and no status
			// is queried.
			if (m_actionImplementation != null) {
				return m_actionImplementation.isEnabled();
			}
			
		
			int status = 0;
			IWorkbenchPart activePart = getActivePart();

			// Unlike ICCommand.updateStatus, this uses instanceof checks and does not fall back
			// from a view to the active editor.
			if (activePart instanceof ICEditor)
			{
				status = ((ICEditor)activePart).queryActionStatus(m_actionId);
			}
			else if (activePart instanceof ICPlaceholder)
			{
				status = ((ICPlaceholder)activePart).queryActionStatus(m_actionId);
			}
			else
			{
				status = m_myPlugin.queryActionStatus(m_actionId);
			}

			// The same rule as ICCommand: bit 2 set and no forced disable.
			if ( (status & 2) != 0 &&
			!m_myPlugin.m_commandManager.CB_IsForcedDisabledCommand(getId()) )
				return true;
			else
				return false;
		}

		/**
		 * Sets the enabled state on the retarget action, not on this command, so the standard menu
		 * and toolbar entries follow the plugin's status.
		 */
		public void updateStatus()
		{
			if (m_myAction != null) {
				m_myAction.setEnabled( isEnabled() &&
						!m_myPlugin.m_commandManager.CB_IsForcedDisabledCommand(m_myAction.getId())  );
			}
		} // update

		/**
		 * Without a delegate, routes the action id to the part that the retarget action tracks, or
		 * to the plugin.
		 */
		public void run()
		{
			if (m_actionImplementation != null) {
				m_actionImplementation.run();
			} else {
				IWorkbenchPart activePart = getActivePart();

				if (activePart instanceof ICEditor)
				{
					((ICEditor)activePart).doAction(m_actionId);
				}
				else if (activePart instanceof ICPlaceholder)
				{
					((ICPlaceholder)activePart).doAction(m_actionId);
				}
				else
				{
					m_myPlugin.doAction(m_actionId);
				}
			}
		}

		/**
		 * The global action handler that the retarget action calls. It takes its state from the
		 * enclosing command and refreshes it each time the standard menu opens.
		 */
		private class ICRetargetActionHandler extends Action implements IMenuListener {
			public ICRetargetActionHandler(String standardActionId) {
				// no text: Eclipse 4's Edit menu items show a global action handler's text
				super(null,IAction.AS_UNSPECIFIED);
				// The id and the definition id are both the standard id, so the retarget action
				// and the key binding for that command reach this handler.
				setId(standardActionId);
				setActionDefinitionId(standardActionId);
			}


			/**
			 * Each query recomputes the state and also stores it with setEnabled, so listeners of
			 * this action see the same value that is returned.
			 */
			public boolean isEnabled()
			{
				boolean enabled = ICStandardCommand.this.isEnabled() &&
						!m_myPlugin.m_commandManager.CB_IsForcedDisabledCommand(ICStandardCommand.this.getId());
				setEnabled(enabled);

				return enabled;
			}

			public void updateStatus()
			{
				setEnabled(ICStandardCommand.this.isEnabled() &&
						 !m_myPlugin.m_commandManager.CB_IsForcedDisabledCommand(ICStandardCommand.this.getId()));
			}

			public void run() 
			{
				// Execution goes through the enclosing command, so a delegate action or the action
				// id routing applies.
				ICStandardCommand.this.run(); 
			}

			/**
			 * Registered by linkTo on the standard menu, so the handler's state is current
			 * whenever that menu opens.
			 */
			public void menuAboutToShow(IMenuManager manager) {
				updateStatus();
			}
		} // private class ICRetargetActionHandler
	} //ICStandardCommand



	//*********************************************************************
	// Revert: enabled for document editors and for open project editors
	//*********************************************************************

	public class RevertStandardCommand extends ICStandardCommand {

		public RevertStandardCommand(String actionName, String standardMenuName, String standardId, int actionId) {
			super(actionName, standardMenuName, standardId, actionId);
		}

		/**
		 * A document editor uses the normal status query. A project editor enables revert whenever
		 * any project editor is open and the command is not forced off. Any other active editor
		 * type disables it.
		 */
		public boolean isEnabled()
		{
			ICEditor.ICEditorType editorType = m_myPlugin.isMyEditorActive();
			
			if (editorType == ICEditor.ICEditorType.k_nDocumentEditor) {
				return super.isEnabled();
			} 
			
			if (m_myPlugin.isAnyProjectEditorOpen() && editorType == ICEditor.ICEditorType.k_nProjectEditor &&
				!m_myPlugin.m_commandManager.CB_IsForcedDisabledCommand(getId()))
				return true;
			
			return false;
		}

		/**
		 * Same routing as ICStandardCommand.run, except that a plugin editor is reloaded before
		 * the action id is run on it.
		 */
		public void run()
		{
			if (m_actionImplementation != null) {
				m_actionImplementation.run();
			} else {
				IWorkbenchPart activePart = getActivePart();

				if (activePart instanceof ICEditor)
				{
					((ICEditor)activePart).reload();
					((ICEditor)activePart).doAction(m_actionId);
				}
				else if (activePart instanceof ICPlaceholder)
				{
					((ICPlaceholder)activePart).doAction(m_actionId);
				}
				else
				{
					m_myPlugin.doAction(m_actionId);
				}
			}
		}
	}



	//*********************************************************************
	// Standard command that delegates to the Eclipse retarget action
	//*********************************************************************

	public class EclipseStandardCommand extends ICStandardCommand {

		public EclipseStandardCommand(String actionName, String standardMenuName, String standardId) {
			// The -1 action id is never routed; everything is delegated to the Eclipse retarget
			// action.
			super(actionName, standardMenuName, standardId, -1);
		}

		/**
		 * Copies the retarget action's enabled state onto this action, unless the command is
		 * forced off.
		 */
		public void updateStatus()
		{
			if (m_myAction != null) {
				setEnabled( m_myAction.isEnabled()  &&
						!m_myPlugin.m_commandManager.CB_IsForcedDisabledCommand(m_myAction.getId())  );
			}  // update
		}


		public void run()
		{
			// Nothing runs if no retarget action was found during initialize.
			if (m_myAction != null) m_myAction.run();
		}

	}



	//*********************************************************************
	// Saves the document of the active editor externally
	//*********************************************************************

	public class SaveAsExternalAction extends ICCommand {
		public SaveAsExternalAction()
		{
			// Uses action id -1 and a fixed id that replaces the generated one. This class does
			// not add itself to the command maps.
			super("SaveAsExternal", ICMessages.SaveAsExternalMenuText, -1);
			setToolTip(ICMessages.SaveAsExternalTooltip);
			setId("com.jalnolix.eclipseplugin.action.SaveAsExternal");
		}

		/**
		 * Enabled exactly when the plugin reports one of its editors as active; the status bits
		 * are not queried.
		 */
		public void updateStatus()
		{
			setEnabled(m_myPlugin.isJalnolixEditorActive());
		}

		public void run()
		{
			// Does nothing when getActiveEditor finds no plugin editor.
			ICEditor activeEditor = getActiveEditor();
			if (activeEditor != null) {
				activeEditor.doSaveAsExternal();
			}
		}

	} // end SaveAsExternalAction

	//*********************************************************************
	// Command inserted into an existing submenu of the main menu
	// at a given insertion point
	//*********************************************************************
	
	public class ICRetargetCommand extends ICCommand implements IMenuListener {
		/**
		 * The id of the menu item after which this command is inserted. It also decides whether
		 * the id is a system id.
		 */
		private String m_insertionPoint = null;
		private boolean m_sytemID = false;

		public ICRetargetCommand(String actionName, String actionText,
				int actionId, String accelerator, String insertionPoint) {
			super(actionName, actionText, actionId, accelerator);

			// Every instance is recorded on construction, so the manager-level contributeToMenu
			// and ReadCommandStructure can reach all of them.
			allICRetargetCommands.add(this);  // save for future update
			m_insertionPoint = insertionPoint;
			// no "ID_" in the insertion point -> it is a system id
			if (Contains("ID_") == null) {
				m_sytemID = true;
			}
		}

		public void menuAboutToShow(IMenuManager manager) {
			// Registered on the target submenu in update, so the status is refreshed whenever that
			// submenu opens.
			updateStatus();
		}

		private String Contains(String subString) {
			// Returns subString when the insertion point contains it, ignoring case, and null
			// otherwise. For example, "ID_" in a 9-character insertion point is tested at the
			// offsets 0 to 6. A subString longer than the insertion point is never matched.
			if (m_insertionPoint == null)
				return null;
			
			String tempString = "";
			for (int i = 0; i <= m_insertionPoint.length() - subString.length(); i++) {
				tempString = m_insertionPoint.substring(i, i
						+ subString.length());
				if (tempString.compareToIgnoreCase(subString) == 0) {
					return subString;
				}
			}
			return null;
		}

		// menuManager is the main menu; the command is added to or removed from
		// the submenu that contains the insertion point
		public void update(IMenuManager menuManager, boolean add) {
			// Commands without an insertion point are never placed into the main menu.
			if (m_insertionPoint == null)
				return;
			
			String submenuString = null;

			IContributionItem[] items = menuManager.getItems();
			for (int i = 0; i < items.length; i++) {
				// With a system id, each top-level item is cast to MenuManager, so every item of
				// the main menu must be a MenuManager.
				if (m_sytemID) {
					// system insertion point: find the submenu that contains it
					MenuManager submenu = (MenuManager) items[i];
					if (submenu.find(m_insertionPoint) != null) {
						submenuString = submenu.getId();
						break;
					}
				} else {
					// the insertion point contains the submenu id
					submenuString = Contains(items[i].getId());
					if (submenuString != null) {
						break;
					}	
				}
			}

			// If no submenu matched, nothing is added or removed.
			if (submenuString == null)
				return;

			MenuManager submenu = (MenuManager) menuManager.find(submenuString);
			if (submenu == null) {
				return;
			}

			// A new item is made on each call. Its id is the command's id, so the find checks
			// below are keyed by the command.
			ActionContributionItem item = new ActionContributionItem(this);
			try {
				if (add) {
					// Inserting only when the item is absent, so repeated adds do not create
					// duplicates. insertAfter throws IllegalArgumentException if the insertion
					// point is not in the submenu; that case is caught and logged below.
					if (submenu.find(item.getId()) == null) {
						submenu.insertAfter(m_insertionPoint, item);
						submenu.addMenuListener(this);
					}
				} else {
					// remove
					if (submenu.find(item.getId()) != null) {
						// The status listener is removed together with the item, so a hidden
						// command stops refreshing.
						submenu.remove(item);
						submenu.removeMenuListener(this);
					}
				}
			} catch (IllegalArgumentException e) {
				ERROR("IllegalArgumentException " + m_insertionPoint);
			}
		}
	}


	public void contributeToMenu(IWorkbenchPart part, boolean add) {
		// Uses the menu bar of the part's workbench window, which needs the internal
		// WorkbenchWindow type.
		IMenuManager menuManager = ((WorkbenchWindow) part.getSite().getWorkbenchWindow()).getMenuBarManager();
		Enumeration e = allICRetargetCommands.elements();
		while (e.hasMoreElements()) {
			// Adds every recorded retarget command to the submenu it belongs to, or removes it,
			// depending on add.
			ICRetargetCommand item = (ICRetargetCommand) e.nextElement();
			item.update(menuManager, add);
		}

	}

	//*********************************************************************
	// ICCommandGroup
	//*********************************************************************

	public class ICCommandGroup implements IICCommand {
		protected String m_groupName;
		protected String m_groupId;
		protected boolean m_isSystemMenuGroupID;
		
		protected String m_menuInsertionPoint;
		/**
		 * Ordered children: commands, separators and sub-groups. Insertion order is the menu and
		 * toolbar order.
		 */
		protected Vector m_commands = new Vector(); // group and ICCommand
		
		protected boolean m_bAlwaysVisible = false;
		/**
		 * The contexts in which the group is visible. While it is null, the context-based
		 * visibility updates do nothing and isVisibleInContext returns false.
		 */
		protected ICContextSet.ICContextSubSet m_viewModeVisibility = null;
		/**
		 * Set by the visibility updates. While false, updateStatus skips the children unless the
		 * group belongs to a view bar.
		 */
		protected boolean isVisible = true;

		/**
		 * Ids of view bars this group was assigned to through belongsToViewBar.
		 */
		protected Vector m_belongsToViews = new Vector();

		protected String m_groupMarker;
		private boolean isSupported = true;
		private ICCommandGroup m_parent;
		/**
		 * The parent's full name, a colon, and this group's name without its first "&".
		 */
		private String m_fullName;

		public void setSupported(boolean i_bIsSupported) {
			isSupported = i_bIsSupported;
		}
		
		public boolean isSupported() {
			return isSupported;
		}
		
		public ICCommandGroup(String groupId, String groupName,
				boolean isSystemMenuGroupID) {
			// The system flag is set after the four-argument constructor has cleared it.
			this(groupId, groupName);
			m_isSystemMenuGroupID = isSystemMenuGroupID;
		}
	
		public ICCommandGroup(String groupId, String groupName) {
			this(groupId, groupName, null, null);
		}

		public ICCommandGroup(String groupId, String groupName, ICCommandGroup parent) {
			this(groupId, groupName, parent, null);
		}

		public ICCommandGroup(String groupId, String groupName, ICContextSet.ICContextSubSet eVisibleInViewMode) {
			this(groupId, groupName, null, eVisibleInViewMode);
		}
		
		public ICCommandGroup(String groupId, String groupName, ICCommandGroup parent, ICContextSet.ICContextSubSet eVisibleInViewMode) {
			m_groupName = groupName;
			m_groupId = groupId;
			m_isSystemMenuGroupID = false;
		
			// Each group registers itself under its id when constructed. A later group with the
			// same id replaces the earlier one in the map.
			ICCommandManager.this.allICCommandGroups.put(m_groupId, this);
			m_parent = parent;

			// For example, a group "&Edit" under a parent with full name "File" gets the full name
			// "File:Edit".
			String bareName = m_groupName.replaceFirst("&","");
			
			if (m_parent == null) {
				m_fullName = bareName;
			} else {
				m_fullName = m_parent.m_fullName + ":" + bareName;
			}
			
			isSupported = true;
		
			m_viewModeVisibility = eVisibleInViewMode;
		}
		
		public void insertAfter(Vector vector, String insertionPoint) {
			// Searches the registered menus for a group whose full name equals insertionPoint, and
			// inserts this group right after that group's position in vector. If the group found
			// is not in vector, indexOf gives -1 and this group is inserted at index 0.
			Enumeration e = ICCommandManager.this.getAllMenus().elements();
			while (e.hasMoreElements()) {
				IICCommand item = (IICCommand) e.nextElement();
				if (item instanceof ICCommandGroup) 
					if ( ((ICCommandGroup)item).getFullName().compareTo(insertionPoint) == 0) {
						int index = vector.indexOf(item);
					
						vector.add(index + 1, this);
						
						break;
					}
			}
		}
		
		public String getGroupName() {
			return m_groupName;
		}

		public void setGroupName(String strNewName) {
			m_groupName = strNewName;
		}
		
		public String getFullName() {
			return m_fullName;
		}

		public ICCommandGroup getParent() {
			return m_parent;
		}
		
		public String getGroupId() {
			return m_groupId;
		}
	
		public boolean getIsSystemMenuGroupID() {
			return m_isSystemMenuGroupID;
		}
		
		protected String getContributionGroupId() {
			// A system id is used unchanged. Any other id gets the contributor's prefix and the
			// product name in front of an underscore. For example, prefix "P", product "Q" and id
			// "MAIN_MENU_1" give "PQ_MAIN_MENU_1".
			if (m_isSystemMenuGroupID) {
				return m_groupId;
			} else {
				String strName = "";
				if (ICCommandManager.this.getActionBarContributor() != null)
					strName += ICCommandManager.this.getActionBarContributor().CB_GetIDPrefix();
				
				if (ICCommandManager.this.m_myPlugin != null)
					strName += ICCommandManager.this.m_myPlugin.CB_GetProductName();
				
				strName += "_" + m_groupId;
				
				return strName;
			}
	    }
		
		public void setGroupId(String groupId) {
			m_groupId = groupId;
		}

		public void setContextVisibility(ICContextSet.ICContextSubSet eVisibleInViewMode) {
			m_viewModeVisibility = eVisibleInViewMode;
		}

		public void setMenuInsertionPoint(String point) {
			m_menuInsertionPoint = point;
		}
	
		public void setGroupMarker(String i_groupMarker) {
			m_groupMarker = i_groupMarker;
		}
		
		public String getGroupMarker() {
			return m_groupMarker;
		}

		public void belongsToViewBar(String viewId) {
			m_belongsToViews.add(viewId);
		}
		
		// no Id means if there a any entry 
		public boolean doesBelongToViewBar(String viewId) {
			// A null view id asks whether the group belongs to any view bar at all.
			if (viewId == null)
				return !m_belongsToViews.isEmpty();

			return m_belongsToViews.contains(viewId);
		}

		public void addSeparator() {
			add(new ICSeparator());
		}

		public void addCommand(String actionName) {
			// An unknown name makes add throw a NullPointerException.
			add(getCommand(actionName));
		}

		public void addCommand(int id, String menuText) {
			// The menu text is set on the shared command object, so it changes every place where
			// that command is shown. Unsupported commands are left out, and unknown ids are
			// logged.
			IICCommand command = ICCommandManager.this.getCommand(id);
			if (command != null && command instanceof ICCommand) {
				ICCommand theCommand = (ICCommand)command;
				if (menuText != null)
					theCommand.setText(menuText);
				if (command.isSupported()) {
					add(command);
				}
			} else {
				ERROR(NLS.bind(ICMessages.ActionInvalidCommandID, String.valueOf(id)));
			}
		}

		public void add(IICCommand command) {
			// A null child is rejected by throwing a NullPointerException.
			if (command == null)
				throw new NullPointerException();

			// A sub-group whose parent is another group is logged but still added. Unsupported
			// children are dropped quietly.
			if (command instanceof ICCommandGroup)
				if (((ICCommandGroup) command).getParent() != this)
					ERROR(NLS.bind(ICMessages.ActionInvalidParent, ((ICCommandGroup)command).m_fullName));
			
			if (command.isSupported())
				m_commands.add(command);
		}

		public int getIndexOfCommand(String name){
			// Returns -1 for an unsupported command or one that is not a direct child, and throws
			// for an unknown name.
			int index = -1;
			IICCommand command = ICCommandManager.this.getCommand(name);
			if (command == null)
				throw new NullPointerException();
			if (command.isSupported())
				index = m_commands.indexOf(command);
			
			return index;
		}
		public void replace(int index, IICCommand command) {
			// Unsupported replacements are ignored. An index outside the list makes Vector throw.
			if (command == null)
				throw new NullPointerException();
			if (command.isSupported()){
				m_commands.remove(index);
				m_commands.add(index, command);
			}
		}
		
		public void replace(IICCommand command) {
			if (command == null)
				throw new NullPointerException();

			// Swaps the first direct child that is an Action with the same id. If none matches,
			// the list is unchanged.
			if (command.isSupported()){
				int index = 0;
				String id=null;
				if (command instanceof ContributionItem)
					id = ((ContributionItem)command).getId();
				else if (command instanceof IAction)
					id = ((IAction)command).getId();
				Enumeration e = m_commands.elements();
				while( e.hasMoreElements()) {
					Object obj = e.nextElement();
					if (obj instanceof Action)
						if (((Action) obj).getId().compareTo(id) == 0) {
							m_commands.remove(index);
							m_commands.add(index, command);
							break;
						}
					++index;
				}
			}

		}
		
		

		public boolean removeCommand(String actionName) {
			// Compares by equals with the registered command; an unknown name looks up null and
			// removes nothing.
			return m_commands.remove(ICCommandManager.this.getCommand(actionName)); // this false if there's no actionName
		}
	
		public boolean removeCommandGroup(ICCommandGroup commandGroup) {
			return m_commands.remove(commandGroup);
		}
	
		public boolean contains(ICCommand i_command) {
			Enumeration e = m_commands.elements();
			
			while ( e.hasMoreElements() ) {		
				// Compares by identity and checks direct children only, not nested groups.
				if (e.nextElement() == i_command)
					return true;
			}
			return false;
		}

		public ICCommandGroup unlinkSubGroupOfCommand(String commandName) {
			// Finds the main-menu group that directly holds the command, and removes it only if it
			// is a direct child of this group. Otherwise it returns null and changes nothing.
			ICCommandGroup group = findSubMenuByCommand(commandName);
			
			if (group == null) 
				return null;
			
			for (int i = 0; i < m_commands.size(); i++)
				if (m_commands.elementAt(i) == group) {
					m_commands.removeElementAt(i);
					return group;
				}

			return null;
		}
		
		public void contributeToSubMenu(Menu menu, ICCommand[] additionalCommands) {
			if (isSupported()) {
				// Items are built in a temporary manager and then filled straight into the given
				// SWT menu.
				MenuManager manager = new MenuManager("temporaryName");
				// the additional commands of an earlier call are appended again below
				if (additionalCommands != null)
					m_commands.removeAll(Arrays.asList(additionalCommands));
		
				Enumeration e = m_commands.elements();
				while( e.hasMoreElements())
					((IICCommand)e.nextElement()).contributeToMenu(manager, this.m_menuInsertionPoint);

				
				IContributionItem[] items = manager.getItems();

				// skip leading and repeated separators
				boolean bAllowSeperator = false;
				for (IContributionItem citem : items)
				{
					if (citem.isSeparator()) {
						if (bAllowSeperator)
							citem.fill(menu, -1);
						bAllowSeperator = false;		
					} else {
						citem.fill(menu, -1);
						bAllowSeperator = true;
					}
				}
				
				// A separator always precedes the additional commands, even when the items above
				// ended with a separator.
				if (additionalCommands != null && additionalCommands.length != 0) {
					Separator s = new Separator();
					s.fill(menu, -1);
					
					for (int i = 0; i < additionalCommands.length; ++i) {
						ICCommand cmd = additionalCommands[i];
						// Additional commands are also appended to m_commands so that updateStatus
						// reaches them.
						m_commands.add(cmd);
						ActionContributionItem aci = new ActionContributionItem(cmd);
						aci.fill(menu, -1);
					}
				}

				// A new listener is added on each call; each one refreshes the status of all
				// children when the menu is shown.
				menu.addMenuListener(new MenuListener() {
		
					public void menuShown(MenuEvent evnt) {
						updateStatus();
					}
		
					public void menuHidden(MenuEvent e) {
		
					}
		
				});
			}
		}
		
		public void setDefaultAcceleratorBinding() {
			// Passes the call down to every child, so nested groups bind their commands'
			// accelerators too.
			if (isSupported()) {
				Enumeration e = m_commands.elements();
				while( e.hasMoreElements())
					((IICCommand)e.nextElement()).setDefaultAcceleratorBinding();
			}
		}
		
		public void contributeToMenu(IMenuManager menuManager, String insertBeforeMe) {
			if (isSupported()) {
				// An existing submenu with the same contribution id is reused, so calling this
				// again adds the children to that submenu once more.
				IMenuManager subMenu = menuManager.findMenuUsingPath(getContributionGroupId());
				if (subMenu == null) {
					subMenu = new MenuManager(m_groupName, getContributionGroupId());
					// A new submenu is placed before insertBeforeMe when given, and appended
					// otherwise.
					if (insertBeforeMe != null) {
						menuManager.insertBefore(insertBeforeMe, subMenu);
					} else
						menuManager.add(subMenu);

					subMenu = menuManager.findMenuUsingPath(getContributionGroupId());
				}
				 
				Enumeration e = m_commands.elements();
				while( e.hasMoreElements())
					((IICCommand)e.nextElement()).contributeToMenu(subMenu, this.m_menuInsertionPoint);
	

				// Each call adds a listener that refreshes all children's status whenever the
				// submenu is about to show.
				subMenu.addMenuListener(new IMenuListener() {
	
					public void menuAboutToShow(IMenuManager manager) {
						updateStatus();
					}
	
				});
			}
		}
		
		// contributes the elements directly, without creating a submenu
		public void contributeElementsToMenu(IMenuManager menuManager) {
			// Puts the children straight into the given manager without a submenu, and refreshes
			// their status when that manager shows.
			if (isSupported()) {
				Enumeration e = m_commands.elements();
				while( e.hasMoreElements())
					((IICCommand)e.nextElement()).contributeToMenu(menuManager, null);

				menuManager.addMenuListener(new IMenuListener() {
					public void menuAboutToShow(IMenuManager manager) {
						updateStatus();
					}
				});
			}
		}

		public void uncontributeFromMenu(IMenuManager menuManager) {
			if (isSupported()) {

				// Only the submenu itself is removed; the children and their listeners are not
				// touched.
				IMenuManager subMenu = menuManager.findMenuUsingPath(getContributionGroupId());
				if (subMenu != null) {
					menuManager.remove(subMenu);
				} else {
					subMenu = null;
				}
			}
		}
	
		public void contributeToToolBar(IToolBarManager toolBarManager) {
			if (isSupported()) {
				// A separator is added before the group's items to set this group apart on the
				// shared toolbar.
				toolBarManager.add(new Separator());
				
				Enumeration e = m_commands.elements();

				while( e.hasMoreElements())
					((IICCommand)e.nextElement()).contributeToToolBar(toolBarManager);
			}
		}
		
		public void uncontributeFromToolBar(IToolBarManager toolBarManager) {
			if (isSupported()) {
				Enumeration e = m_commands.elements();
	
				while( e.hasMoreElements())
					((IICCommand)e.nextElement()).uncontributeFromToolBar(toolBarManager);
			}
		}
	
		/**
		 * Only direct ICStandardCommand children are linked; commands in nested groups are not
		 * reached.
		 */
		public void linkToRetargetActions(IActionBars actionBars)	{
			if (isSupported()) {
				Enumeration e = m_commands.elements();
				while( e.hasMoreElements()) {
					IICCommand element = (IICCommand)e.nextElement();
					if (element instanceof ICStandardCommand) {
						((ICStandardCommand)element).linkTo(actionBars);
					}
				}
			}
		}
		
		public boolean isVisibleInContext(ICContextSet.ICContext context) {
			
			// Needs a supported group, a non-null context and a visibility set that contains it.
			if (isSupported() && 
					context != null && 
					m_viewModeVisibility != null && 
					m_viewModeVisibility.Contains(context))
				return true;
			else
				return false;
		}

		public void registerAction(IKeyBindingService kbService) {
			if (isSupported()) {
				Enumeration e = m_commands.elements();
				while( e.hasMoreElements()) {
					((IICCommand)e.nextElement()).registerAction(kbService);
				}
			}
		}
	
	
		public void updateMenuVisibility(boolean bMakeVisible) {
			if (isSupported()) {
				try {
					// isVisible is recorded before the lookup. A missing action bar or submenu
					// throws, the exception is swallowed, and only the flag changes.
					isVisible = bMakeVisible;
					getActionBars().getMenuManager().findUsingPath(getContributionGroupId()).setVisible(bMakeVisible);
				} catch (Exception e) {
				}
			}
		}
		
		public void updateToolbarVisibility(boolean bMakeVisible) {
			if (isSupported()) {
				ICCommandManager.this.getActionBars().getToolBarManager();
				
				// Each child shows or hides its own toolbar item; commands without an image are
				// skipped by their own check.
				Enumeration e = m_commands.elements();
				
				while( e.hasMoreElements())
					((IICCommand)e.nextElement()).updateToolbarVisibility(bMakeVisible);
				
				isVisible = bMakeVisible;
			}
			
		}

		public void updateStatus() {
			// Hidden groups skip the refresh unless they belong to a view bar.
			if ((isVisible || !m_belongsToViews.isEmpty()) && isSupported()) {
				Enumeration e = m_commands.elements();
				
				while( e.hasMoreElements())
					((IICCommand)e.nextElement()).updateStatus();
			}
		}

		public void updateMenuVisibility(ICContextSet.ICContext i_eViewMode) {
			if (isSupported() && m_viewModeVisibility != null) {
				// A group without a visibility set is left as it is.
				updateMenuVisibility(m_viewModeVisibility.Contains(i_eViewMode));
			}
		}

		public void updateToolbarVisibility(ICContextSet.ICContext i_eViewMode) {
			if (isSupported() && m_viewModeVisibility != null) {
				boolean bIsVisible = m_viewModeVisibility.Contains(i_eViewMode);
				updateToolbarVisibility(bIsVisible);
				// A toolbar that becomes visible is refreshed at once, so its buttons do not show
				// stale enabled states.
				if (bIsVisible) updateStatus();
			}
		}
	} // ICCommandGroup

	//*********************************************************************
	// ICDropDownCommandGroup
	//*********************************************************************

	public class ICDropDownCommandGroup extends ICCommandGroup {
		protected String m_toolTip;
		/**
		 * Passed to each new ICDropDownAction. ReadToolbar sets it for toolbars that
		 * CB_IsDropDownToolbar selects.
		 */
		protected boolean m_behavesListItemComboBox = false;

		public class ICDropDownAction extends Action implements IMenuCreator,
				IWorkbenchWindowPulldownDelegate2, IMenuListener,
				IMenuListener2 {
			protected MenuManager m_dropDownMenuManager;
			/**
			 * In combo-box mode, each command is shown by its tooltip text and the last chosen
			 * command becomes the button's face and its run target.
			 */
			protected boolean BehavesLikeItemComboBox = true;
			
			protected IAction LastSelectedAction;

			public ICDropDownAction(ImageDescriptor iconFile, String toolTip,
					boolean behavesLikeItemComboBox) {
				// Text and id come from the group, so the toolbar item can be found and removed by
				// m_groupId.
				super(m_groupName);
				setId(m_groupId);

				BehavesLikeItemComboBox = behavesLikeItemComboBox;

				// The drop-down menu is built once, from the group's children at construction
				// time. Later changes to m_commands do not appear in it.
				m_dropDownMenuManager = new MenuManager();
				
				Enumeration e = m_commands.elements();
				while( e.hasMoreElements()) {
					IICCommand command = (IICCommand)e.nextElement();
					// add a seperator
					if (command instanceof ICSeparator) {						
						m_dropDownMenuManager.add(new Separator());
						continue;
					}
					
					if (command instanceof ICCommand) {
						IAction action = (IAction)command;

						// The tooltip text is set as the text of the shared command object. The
						// command is wrapped so that choosing it updates the drop-down face.
						if (BehavesLikeItemComboBox) {
							action.setText(action.getToolTipText());
							m_dropDownMenuManager.add(new ICUpdateComboBoxAction(action));
						} else {
							m_dropDownMenuManager.add(action);
						}
					}
				}

				if (iconFile != null)
					setImageDescriptor(iconFile);

				if (toolTip != null)
					setToolTipText(toolTip);

				// Registering itself as menu creator turns the toolbar item into a drop-down whose
				// menu comes from getMenu.
				setMenuCreator(this);

				// Only combo-box drop-downs listen to their menu, so the face is updated when the
				// menu shows and when it hides.
				if (BehavesLikeItemComboBox) {
					m_dropDownMenuManager.addMenuListener(this);
				}
			}

			public void dispose() {

			}

			public Menu getMenu(Control parent) {
				// The control variant returns the manager's context menu, so it shares the items
				// built in the constructor.
				return m_dropDownMenuManager.createContextMenu(parent);
			}

			public Menu getMenu(Menu parent) {

				// The menu variant fills a new menu. Action items get a new contribution item each
				// time, and other items are filled as they are.
				Menu menu = new Menu(parent);

				IContributionItem[] items = m_dropDownMenuManager.getItems();

				for (int i = 0; i < items.length; i++) {
					IContributionItem item = items[i];
					IContributionItem newItem = item;

					// action items get a fresh contribution item for this menu
					if (item instanceof ActionContributionItem) {
						newItem = new ActionContributionItem(((ActionContributionItem) item).getAction());
					}

					newItem.fill(menu, -1);
				}

				return menu;
			}

			public void init(IWorkbenchWindow window) {

			}

			public void run(IAction action) {
				run();
			}

			public void run() {
				// Runs the last chosen command in combo-box mode. Otherwise it runs the first
				// child, if that child is an ICCommand; a separator first does nothing.
				if (BehavesLikeItemComboBox && LastSelectedAction != null) {
					LastSelectedAction.run();
				} else if (m_commands.size() >= 1
						&& m_commands.firstElement() instanceof ICCommand) {
					((ICCommand) m_commands.firstElement()).run();
				}
			}

			public void selectionChanged(IAction action, ISelection selection) {

			}

			public void menuAboutToShow(IMenuManager manager) {
				updateComboBoxSelectedItem();
			}

			public void menuAboutToHide(IMenuManager manager) {
				updateComboBoxSelectedItem();
			}

			// shows the first checked command as the selected item
			private void updateComboBoxSelectedItem() {
				// The first checked child that is not excluded becomes the face: its tooltip, its
				// icon (the disabled icon if it is disabled) and the run target. Each ICCommand
				// child's status is refreshed first. If no child is checked, the face and
				// LastSelectedAction stay as they were.
				if (!BehavesLikeItemComboBox)
					return;

				Enumeration e = m_commands.elements();
				while( e.hasMoreElements()) {
					IICCommand command = (IICCommand)e.nextElement();

					if (command instanceof ICCommand) {
						IAction action = (IAction) command;
						command.updateStatus();
						if (action.isChecked() && !CB_IsExcludedComboBoxItemCommand(action.getId())) {
							setToolTipText(action.getToolTipText());
							setImageDescriptor(action.isEnabled() ? action.getImageDescriptor() : action.getDisabledImageDescriptor());
							LastSelectedAction = action;
							break;
						}
					}
				}
			}

			/**
			 * Wraps a drop-down entry so that choosing it also updates the drop-down's face.
			 */
			private class ICUpdateComboBoxAction extends ICActionProxy {
				public ICUpdateComboBoxAction(IAction action) {
					super(action);
				}

				public void run() {
					// The wrapped action runs first, so its new checked state is visible when the
					// face is recomputed.
					super.run();
					updateComboBoxSelectedItem();
				}

				public void runWithEvent(Event event) {
					super.runWithEvent(event);
					updateComboBoxSelectedItem();
				}
			} // private class ICUpdateComboBoxAction extends ICActionProxy
		} 

		public ICDropDownCommandGroup(String groupId, String groupName) {
			this(groupId, groupName, null);
		}

		public ICDropDownCommandGroup(String groupId, String groupName, ICContextSet.ICContextSubSet eVisibleInViewMode) {
			// The visibility set is passed to the group constructor; no parent group is set.
			super(groupId, groupName, eVisibleInViewMode);
		}

		public void setToolTip(String toolTip) {
			m_toolTip = toolTip;
		}

		public void addCommand(String actionName, boolean bTextIsToolTipText) {
			ICCommand command = (ICCommand) ICCommandManager.this
					.getCommand(actionName);
			// An unknown name is skipped quietly, unlike ICCommandGroup.addCommand(int, String),
			// which logs an error.
			if (command != null && command instanceof ICCommand) {
				if (bTextIsToolTipText) {
					command.setText(command.getToolTipText());
				}
				add(command);
			}
		}

		public void contributeToToolBar(IToolBarManager toolBarManager) {
			if (isSupported()) 				{
				toolBarManager.add(new Separator());
				// Adds one drop-down item instead of one button per child. Its icon comes from the
				// first child, and its tooltip comes from setToolTip or, failing that, from the
				// first child. The fallback tooltip is stored in m_toolTip, so later calls reuse
				// it. If the first child is not an action, only an error is logged.
				if (m_commands.size() >= 1
						&& m_commands.firstElement() instanceof IAction) {
					IAction headAction = (IAction) m_commands.firstElement();

					if (m_toolTip == null)
						m_toolTip = headAction.getToolTipText();

					toolBarManager.add(new ICDropDownAction(headAction
							.getImageDescriptor(), m_toolTip,
							m_behavesListItemComboBox));
				} else {
					ERROR(NLS.bind(ICMessages.ActionDropDownError, m_groupName));
				}
			}
		}

		public void uncontributeFromToolBar(IToolBarManager toolBarManager) {
			if (isSupported()) {		
				// The drop-down item is found by the group id given in ICDropDownAction's
				// constructor.
				toolBarManager.remove(m_groupId);
			}
			super.uncontributeFromToolBar(toolBarManager);
		}

		// the drop-down entry is found on the toolbar by its group id
 		public void updateToolbarVisibility(ICContextSet.ICContext i_eViewMode) {
			if (isSupported() && m_viewModeVisibility != null) {
				boolean bMakeVisible = m_viewModeVisibility.Contains(i_eViewMode);
				IToolBarManager toolBarManager = ICCommandManager.this.getActionBars().getToolBarManager();
				// The drop-down item must already be on the toolbar; if it is not, find returns
				// null and this line throws.
				toolBarManager.find(m_groupId).setVisible(bMakeVisible);

				isVisible = bMakeVisible;
				if (bMakeVisible) updateStatus();
			}
		}

		public void setBehavesLikeItemComboBox(boolean behavesListItemComboBox) {
			m_behavesListItemComboBox = behavesListItemComboBox;
		}
	} // ICDropDownCommandGroup

	

	//*********************************************************************
	// Command management
	//*********************************************************************

	private HashMap allICCommands = new HashMap(); // string, ICCommand
	/**
	 * Commands are registered by name here and by action id in the second map. Every define method
	 * fills the name map; the Action-backed and Eclipse standard variants skip the id map. A
	 * duplicate name or id replaces the earlier entry.
	 */
	private HashMap allICCommandIDs = new HashMap(); // int (id), ICCommand
	/**
	 * Filled by the ICRetargetCommand constructor, in construction order.
	 */
	private Vector<ICRetargetCommand> allICRetargetCommands = new Vector<ICRetargetCommand>();

	public Map getAllCommands()
	{
		// Returns the live map, so changes made by the caller affect command lookups.
		return allICCommands;
	}
	
	protected ICCommand defineCommand(String actionName, String actionText, int actionId) {
		// Registers the command under both keys, so getCommand can find it by name or by id.
		ICCommand newCommand = new ICCommand(actionName, actionText, actionId);
		allICCommands.put(actionName, newCommand);
		allICCommandIDs.put(new Integer(actionId), newCommand);
		return newCommand;
	}

	protected ICCommand defineCommand(String actionName, String actionText, int actionId, String accelerator) {
		ICCommand newCommand = null;

		// The CB_GetInsertionPoint hook decides whether a command with an accelerator becomes a
		// retarget command placed into an existing submenu.
		String insertionPoint = CB_GetInsertionPoint( actionName );
		if (insertionPoint == null) {
			newCommand = new ICCommand(actionName, actionText, actionId, accelerator);
		} else {
			newCommand = new ICRetargetCommand(actionName, actionText, actionId, accelerator, insertionPoint);
		}

		allICCommands.put(actionName, newCommand);
		allICCommandIDs.put(new Integer(actionId), newCommand);
		return newCommand;
	}

	protected ICCommand defineToggleCommand(String actionName, String actionText, int actionId) {
		// Check-box commands are created without an accelerator.
		ICCommand newCommand = new ICCommand(actionName, actionText, actionId, IAction.AS_CHECK_BOX);
		allICCommands.put(actionName, newCommand);
		allICCommandIDs.put(new Integer(actionId), newCommand);
		return newCommand;
	}
	
	protected ICStandardCommand defineStandardCommand(String actionName, String standardMenuName, String standardId, int actionId) {
		ICStandardCommand newCommand = new ICStandardCommand(actionName, standardMenuName, standardId, actionId);
		allICCommands.put(actionName, newCommand);
		allICCommandIDs.put(new Integer(actionId), newCommand);
		return newCommand;
	}

	protected ICStandardCommand defineStandardCommand(String actionName, String standardMenuName, String standardId, Action actionImplementation) {
		// Reachable by name only, since its action id is -1.
		ICStandardCommand newCommand = new ICStandardCommand(actionName, standardMenuName, standardId, actionImplementation);
		allICCommands.put(actionName, newCommand);
		return newCommand;
	}
	
	protected RevertStandardCommand defineRevertStandardCommand(String actionName, String standardMenuName, String standardId, int actionId) {
		RevertStandardCommand newCommand = new RevertStandardCommand(actionName, standardMenuName, standardId, actionId);
		allICCommands.put(actionName, newCommand);
		allICCommandIDs.put(new Integer(actionId), newCommand);
		return newCommand;
	}
	

	protected void defineEclipseStandardCommand(String actionName, String standardMenuName, String standardId) {
		// Registered by name only; it is not returned, unlike the other define methods.
		ICStandardCommand newCommand = new EclipseStandardCommand(actionName, standardMenuName, standardId);
		allICCommands.put(actionName, newCommand);
	}

	
	public ICCommand getCommand(String commandName) {
		// The cast assumes that only ICCommand objects are stored; an unknown name gives null.
		return (ICCommand) allICCommands.get(commandName);
	}

	
	public ICCommand getCommand(int commandId) {
		// The id is boxed to match the Integer keys that the define methods store.
		return (ICCommand) allICCommandIDs.get(new Integer(commandId));
	}
	
	public int getCommandId(String commandName) {
		// Returns -1 for an unknown name, the same id that the Action-backed standard commands
		// carry.
		ICCommand command = getCommand(commandName);
		if (command != null)
			return command.getActionId();
		else
			return -1;
	}

	public int getActionId(String actionName) {
		// Gives the same result as getCommandId through the public map, returning -1 when no
		// ICCommand is found.
		IICCommand commandIf = (IICCommand) getAllCommands().get(actionName);

		if (commandIf instanceof ICCommand) {
			return ((ICCommand) commandIf).getActionId();
		} else {
			return -1;
		}
	}

	///////////////////////////////////////
	// command group
	private HashMap allICCommandGroups = new HashMap(); // group id, ICCommandGroup 
	
	public ICCommandGroup getCommandGroup( String strGroupName ) {
		// The map is keyed by group id, so the argument must be a group id such as "MAIN_MENU_1",
		// not a display name.
		return (ICCommandGroup) allICCommandGroups.get( strGroupName );
	}
	
	public Map getAllCommandGroups() {
		return allICCommandGroups;
	}

	//*********************************************************************
	// Disable commands
	//*********************************************************************
	
	protected void disableCommand(String commandName) {
		// An unknown name looks up null, which the IICCommand variant logs as an invalid command.
		disableCommand(getCommand(commandName));
	}
	
	protected void disableCommand(int commandId) {
		disableCommand(getCommand(commandId));
	}
	
	protected void disableCommand(IICCommand command) {
		// Marks the command or group as unsupported. Groups filled afterwards skip it. One already
		// in a group stays in the list, but its own contribute and binding methods check the flag
		// and do nothing.
		if (command != null) {
			if (command instanceof ICCommand) {
				((ICCommand)command).setSupported(false);
			} else if (command instanceof ICCommandGroup) {
				((ICCommandGroup)command).setSupported(false);
			} else {
				ERROR(ICMessages.ActionInvalidCommandType);
			}

		} else {
			ERROR(ICMessages.ActionInvalidCommand);
		}
	}

	
	protected void disableCommandGroup(String commandGroupName) {
		disableCommand(getCommandGroup(commandGroupName));
	}
	
	//////////////////////////////////////////////////

	private Vector m_allICToolbars = new Vector();

	protected void addToToolbars(ICCommandGroup newToolbar) {
		// An unsupported toolbar is only traced and left out of the list.
		if (newToolbar.isSupported()) {
			m_allICToolbars.add(newToolbar);
		} else {
			TRACE(NLS.bind(ICMessages.ToolbarNotSupported, newToolbar.getFullName()));
		}
	}

	
	public ICCommandGroup getToolbar(String toolbarName) {
		
		// A linear search by group id; the first match in priority order wins.
		Enumeration e = m_allICToolbars.elements();
		while ( e.hasMoreElements() ) {
			Object item = e.nextElement();
			if (item instanceof ICCommandGroup) {
				ICCommandGroup group = (ICCommandGroup)item; 
				if (group.getGroupId().equals(toolbarName))
					return group;
			}
		}
		return null;
	}

	
	public boolean setToolbarPriority(ICCommandGroup group, int nPriority) {
		// Moves the group to index nPriority in the list after it has been removed. For example,
		// [A, B, C] with C at 0 becomes [C, A, B]. An index beyond the shortened list makes Vector
		// throw.
		if (m_allICToolbars.remove(group)) {
			m_allICToolbars.insertElementAt(group, nPriority);
			return true;
		}
		return false;
	}
	
	public Vector getAllToolbars() {
		return m_allICToolbars;
	}
	
	public void setToolbarVisibility(String toolbarName, ICContextSet.ICContextSubSet eVisibleInViewMode) {
		ICCommandGroup toolbar = getToolbar(toolbarName);
		// An unknown toolbar name is logged, and no visibility is changed.
		if (toolbar != null) {
			toolbar.setContextVisibility(eVisibleInViewMode);
		} else {
			ERROR(NLS.bind(ICMessages.ToolbarNotDefined, toolbarName));
		}
	}

	///////////////////////////////////////////////

	protected Vector m_allICMenus = new Vector();

	protected void addToMenus(ICCommandGroup newMenu) {
		// An unsupported menu is only traced and left out of the list.
		if (newMenu.isSupported())
			m_allICMenus.add(newMenu);
		else {
			TRACE(NLS.bind(ICMessages.MenuNotSupported, newMenu.getFullName()));
		}
	}

	public Vector getAllMenus()
	{
		return m_allICMenus;
	}
	
	// finds a main menu group (id starting with MAIN_MENU_) containing the given command
	public ICCommandGroup findSubMenuByCommand( String strCommandName ) {
		// Nested groups such as "MAIN_MENU_2_1" also start with the prefix, so the group returned
		// is whichever group directly holds the command, at any depth. An unknown command is
		// logged and gives null.
		ICCommand command = getCommand(strCommandName);
		if (command != null) {
			Iterator e = allICCommandGroups.values().iterator();

			ICCommandGroup cg;
			while (e.hasNext()) {		
				cg = (ICCommandGroup)e.next();
				// HashMap order is unspecified, so if a command is in several main menu groups,
				// which one is returned is not fixed.
				if (cg.getGroupId().startsWith(MENU_COMMAND_GROUP_PREFIX)) {
					if (cg.contains(command))
						return cg;
				}
			}
		} else
			ERROR("command not found : " + strCommandName);
		return null;
	}

	public ICCommandGroup findSubMenuByName(String strSubMenuName) {
		// Compares raw group names ignoring case, so mnemonic markers count. For example, "&File"
		// does not match "File".
		if (strSubMenuName != null ) {
			Iterator e = allICCommandGroups.values().iterator();
			ICCommandGroup cg;
			while (e.hasNext()) {
				cg = (ICCommandGroup)e.next();
				if (cg.getGroupName().compareToIgnoreCase(strSubMenuName) == 0)
					return cg;
			}
		} else
			ERROR("submenu not found : " + strSubMenuName);
		return null;
	}


	public void setMenuVisibility(ICCommandGroup menu, ICContextSet.ICContextSubSet eVisibleInViewMode) {
		// A null menu is logged with a placeholder name, and nothing else happens.
		if (menu != null) {
			menu.setContextVisibility(eVisibleInViewMode);
		} else {
			ERROR(NLS.bind(ICMessages.ToolbarNotDefined, "<unknown>"));
		}
	}
	
	/**
	 * Toolbar is switched in droppdown mode (Select).
	 * Derived class has to override function when any
	 * toolbar should be switched in drop down mode.
	 */
	public boolean CB_IsDropDownToolbar(String strToolbarName) 
	{
		// ReadToolbar passes each toolbar's label here.
		return false;
	}


	//*********************************************************************
	// Automation accessors for the command description entries
	//*********************************************************************

	private int AI_GetCommandsCount(OleAutomation commandsIF)
	{
		// Each AI_ accessor reads one numbered automation property. The count here and the id in
		// AI_GetEntryId both use property 1, but on different objects: the collection here and a
		// single entry there.
		return commandsIF.getProperty(1).getInt();
	}

	private OleAutomation AI_GetCommandsEntry(OleAutomation commandsIF, int index)
	{
		Variant[] args = new Variant[1];
		args[0] = new Variant(index);

		// An indexed property read; the index is wrapped in a Variant and the result is returned
		// as a nested automation object.
		return commandsIF.getProperty(2, args).getAutomation();
	}

	private OleAutomation AI_GetEntrySubDescription(OleAutomation commandIF)
	{
		return commandIF.getProperty(4).getAutomation();
	}

	private int AI_GetEntryId(OleAutomation commandIF)
	{
		return commandIF.getProperty(1).getInt();
	}

	private String AI_GetEntryLable(OleAutomation commandIF)
	{
		return commandIF.getProperty(2).getString();
	}

	private boolean AI_IsEntrySeparator(OleAutomation commandIF)
	{
		return commandIF.getProperty(3).getBoolean();
	}

	//////////////////////////////////
	// Accelerators

	private class ICHandler extends AbstractHandler {
		/**
		 * The handler that bindKey sets on a workbench command, so pressing the bound key runs the
		 * plugin action.
		 */
		private ICCommand m_cmd = null;
		
		public ICHandler(ICCommand cmd) {
			m_cmd = cmd;
		}
		
		public ICCommand getCommand() {
			return m_cmd;
		}
		
		/**
		 * Routes the action id the same way as ICCommand.run. It returns null and ignores the
		 * event's parameters.
		 */
		public Object execute(ExecutionEvent event) throws ExecutionException {
			TRACE("Executing command \"" + m_cmd.getText() + "\". accelerator " + m_cmd.m_accelerator);
			int actionId = m_cmd.getActionId();
			IWorkbenchPart activePart =
					m_myPlugin.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart();

			if (m_myPlugin.isMyEditor(activePart))
			{
				((ICEditor)activePart).doAction(actionId);
			}
			else if (m_myPlugin.isMyView(activePart))
			{
				((ICPlaceholder)activePart).doAction(actionId);
			}
			else
			{
				m_myPlugin.doAction(actionId);
			}

			return null;
		}
	}
	
	public boolean keyAlreadyBinded(ICCommand cmd) {
		// With no snapshot of bindings, no command counts as bound.
		if (m_bindings == null)
			return false;
		
		// True if any binding from the construction-time snapshot targets this command's id. The
		// key is not compared, so an existing binding with any key suppresses the default
		// accelerator.
		for (int i = m_bindings.length - 1; i >= 0; i--) {
			ParameterizedCommand cm = m_bindings[i].getParameterizedCommand();
			if (cm != null && cm.getId() != null) {
				// Only bind, if no binding yet exists
				if (cm.getId().compareTo(cmd.getId()) == 0)
					return true;
			}
		}
		
		return false;
	}
	
	public void bindKey(ICCommand cmd, String accelerator) {

		// Without the binding manager or the command service, no handler is set and no binding is
		// added.
		if (m_bindingManager != null && m_commandService != null) {
			try {

				Command command = m_commandService.getCommand(cmd.getId());
				// The handler is set before the already-bound check, so commands that the user has
				// bound themselves still run through ICHandler.
				command.setHandler(new ICHandler(cmd)); // must be set after the command is defined but before it is executed

				if (keyAlreadyBinded(cmd)) return;
				ParameterizedCommand parameterizedCommand = new ParameterizedCommand( command, null );
				
				// KeyStroke.getInstance parses the accelerator text and throws ParseException for
				// malformed text. The binding uses the default scheme, the first context id and
				// the USER type.
				KeyBinding keyBinding = new KeyBinding(KeySequence.getInstance(KeyStroke.getInstance(accelerator)), parameterizedCommand,
						m_defaultSchemeId, contextIDs[0], null, null, null, Binding.USER);
				
				// Added only to the private binding manager; ReadCommandStructure writes those
				// bindings to preferences afterwards.
				m_bindingManager.addBinding(keyBinding);
			} catch (IllegalArgumentException e)
			{
				ERROR("IllegalArgumentException");
			} catch (ParseException e)
			{
				ERROR("ParseException");
			}
		}
	}
	
	public void ReadCommandStructure()
	{
	
		// Commands must be read first, because menus and toolbars look up their entries by action
		// id.
		ReadCommands(m_myPlugin.AI_GetCommandsDescriptionIF());

		ReadMainMenu(m_myPlugin.AI_GetMainMenuDescriptionIF());

		OleAutomation toolbarsStructure = m_myPlugin.AI_GetToolbarsDescriptionIF();
		int count = AI_GetCommandsCount(toolbarsStructure);
		// Toolbars are read from index 2 on. Each entry's label is passed along and is also read
		// again inside ReadToolbar.
		for (int i = 2; i < count; i++) // the first two entries are skipped
		{
			OleAutomation structureDescr = AI_GetCommandsEntry(toolbarsStructure, i);
			String lable = AI_GetEntryLable(structureDescr);

			ReadToolbar(structureDescr, lable);
		}

		try {
			// Runs after the whole structure is built, so the hook can adjust commands, menus and
			// toolbars.
			CB_UpdateCommands();

			// Default accelerators are bound only for commands in menu groups, recursively;
			// commands that appear only on toolbars get no default binding here.
			Enumeration e = getAllMenus().elements();
			while( e.hasMoreElements()) {
				IICCommand item = (IICCommand) e.nextElement();

				if (item instanceof ICCommandGroup)
					item.setDefaultAcceleratorBinding();
			}

			// Retarget commands are bound separately, and only when key binding is possible.
			if (m_bindingManager != null && m_commandService != null) {
				e = allICRetargetCommands.elements();
				while( e.hasMoreElements()) {
					((IICCommand)e.nextElement()).setDefaultAcceleratorBinding();
				}
				
				try
				{
					// Saves every binding of the private manager, the workbench's ones and the new
					// defaults, into the default scheme.
					m_bindingService.savePreferences(m_defaultScheme, m_bindingManager.getBindings());
				} catch (IOException e1)
				{
					ERROR("IOException");
				}
			}
		} catch (Exception e) {
			ERROR(ICMessages.CommandDefinitionError);
		}
	}

	private void ReadCommands(OleAutomation commandList)
	{
		// Every entry of the list becomes a command or is traced as skipped.
		int count = AI_GetCommandsCount(commandList);
		for (int i = 0; i < count; i++)
		{
			ReadCommand(AI_GetCommandsEntry(commandList, i));
		}
	}

	private void ReadCommand(OleAutomation commandDescr)
	{
		int id = AI_GetEntryId(commandDescr);
		boolean isSeparator = AI_IsEntrySeparator(commandDescr);

		// Only entries that are not separators and have a positive id define commands; anything
		// else is traced.
		if (!isSeparator && id > 0)
		{
			// The label becomes the command's name and its map key. The visible text stays empty
			// until a menu sets it through addCommand(int, String).
			String lable = AI_GetEntryLable(commandDescr);
			String tooltip = commandDescr.getProperty(5).getString();
			String accelerator = commandDescr.getProperty(7).getString();

			ICCommand newCommand = null;
			// The toggle check comes first, so toggle commands get no accelerator even when one is
			// given. An empty accelerator gives a plain command.
			if (CB_IsToggleCommand(lable))
				newCommand = defineToggleCommand(lable, "", id);
			else if ("".equals(accelerator))
				newCommand = defineCommand(lable, "", id);
			else
				newCommand = defineCommand(lable, "", id, accelerator);

			// An empty tooltip leaves the tooltip set by the constructor, which is the empty text.
			if (!"".equals(tooltip))
				newCommand.setToolTip(tooltip);
		}
		else
		{
			TRACE(ICMessages.CommandListError);
		}
	}
	
	private void ReadMainMenu(OleAutomation menu)
	{
		// The top-level entries are read from the root's sub-description.
		OleAutomation toplevelMenus = AI_GetEntrySubDescription(menu);

		int subMenuIndex = 0;
		int count = AI_GetCommandsCount(toplevelMenus);
		for (int i = 0; i < count; i++)
		{
			OleAutomation menuItem = AI_GetCommandsEntry(toplevelMenus, i);

			int id = AI_GetEntryId(menuItem);
			boolean isSeparator = AI_IsEntrySeparator(menuItem);

			String lable = AI_GetEntryLable(menuItem);

			// Top-level separators are skipped, and entries with a non-zero id are logged as
			// invalid. Only submenus (id 0) become groups.
			if (isSeparator)
			{
				TRACE(ICMessages.SkipMenuSeparator);
			}
			else if (id == 0) // submenu
			{
				lable = lable.replaceAll("&", "");

				// The counter grows only for submenus, so separators do not use up numbers. For
				// example, [submenu, separator, submenu] gives MAIN_MENU_1 and MAIN_MENU_2.
				addToMenus(ReadMenu(menuItem, null, MENU_COMMAND_GROUP_PREFIX + (++subMenuIndex)));
			}
			else
			{
				ERROR(ICMessages.InvalidMenuEntry);
			}
		}
	}

	private ICCommandGroup ReadMenu(OleAutomation submenuItem, ICCommandGroup parentMenu, String strGroupName)
	{

		String menuItemText = AI_GetEntryLable(submenuItem);
		OleAutomation subMenu = AI_GetEntrySubDescription(submenuItem);

		// The parent is given at construction, so the full name is built from it and the parent
		// check in add passes.
		ICCommandGroup menuGroup = new ICCommandGroup(strGroupName, menuItemText, parentMenu);


		int subMenuIndex = 0;
		int count = AI_GetCommandsCount(subMenu);
		for (int i = 0; i < count; i++)
		{
			OleAutomation menuItem = AI_GetCommandsEntry(subMenu, i);

			int id = AI_GetEntryId(menuItem);
			boolean isSeparator = AI_IsEntrySeparator(menuItem);

			String lable = AI_GetEntryLable(menuItem);

			if (isSeparator)
			{
				// Separators inside a menu are kept as ICSeparator children, unlike top-level
				// ones.
				menuGroup.addSeparator();
			}
			else if (id == 0) // submenu
			{
				// Sub-groups extend the parent's id with an underscore and a running number. For
				// example, the third submenu of MAIN_MENU_2_1 is MAIN_MENU_2_1_3.
				menuGroup.add(ReadMenu(menuItem, menuGroup, strGroupName +"_" + ++subMenuIndex));
			}
			else
			{
				// The entry's label becomes the command's visible text, set on the shared command
				// object.
				menuGroup.addCommand(id, lable);
			}
		}

		return menuGroup;
	}


	private void ReadToolbar(OleAutomation toolbar, String i_strToolbarName)
	{
		String strToolbarName = AI_GetEntryLable(toolbar);

		// The label read above becomes the group id, and property 5 of the entry becomes the
		// group's display name.
		String strToolbarUIName = toolbar.getProperty(5).getString();

		ICCommandGroup toolbarGroup = null;
		// Drop-down toolbars are always created in combo-box mode.
		if (CB_IsDropDownToolbar(strToolbarName))
		{
			ICDropDownCommandGroup dg = new ICDropDownCommandGroup(strToolbarName, strToolbarUIName);
			dg.setBehavesLikeItemComboBox(true);
			toolbarGroup = dg;
		}
		else
		{
			toolbarGroup = new ICCommandGroup(strToolbarName, strToolbarUIName);
		}

		OleAutomation toolbarButtons = AI_GetEntrySubDescription(toolbar); // no submenu supported

		int count = AI_GetCommandsCount(toolbarButtons);
		for (int i = 0; i < count; i++)
		{
			OleAutomation toolbarButton = AI_GetCommandsEntry(toolbarButtons, i);

			int id = AI_GetEntryId(toolbarButton);
			boolean isSeparator = AI_IsEntrySeparator(toolbarButton);

			if (isSeparator)
			{
				toolbarGroup.addSeparator();
			}
			else
			{		
				// A null menu text keeps each command's current text. Unknown ids are logged, and
				// unsupported commands are left out.
				toolbarGroup.addCommand(id, null);
			}
		}
	
		// The toolbar is kept only if it is supported.
		addToToolbars(toolbarGroup);
	}

	protected void ERROR(String text)
	{
		// Every error is prefixed with the class name before it goes to the plugin's error log.
		ICPlugin.ERROR("ICCommandManager: " + text);
	}

	protected void TRACE(String text)
	{
		// Trace messages get the same prefix as errors.
		ICPlugin.TRACE("ICCommandManager: " + text);
	}
}
