/*
 * Shares one instance per ICPlugin between a toolbar combo box and an "active configuration"
 * submenu, both of which list configurations read from the plugin's automation interface. The
 * submenu rebuilds its actions from a range of command IDs each time it opens, and running one of
 * them calls doAction and then onModified. onModified pushes updateStatus2 to every combo box made
 * by createComboBox, so the combo follows choices made in the menu. The combo reloads its items on
 * mouse-up and writes the chosen name back through property 1012. If the range commands are not
 * defined, m_nFirstConfigCmdID stays 0, the menu keeps its current items and the menu name list is
 * empty.
 */
package com.jalnolix.eclipseplugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IKeyBindingService;

public class ICGlobalResourcesActiveConfiguration
{
	/**
	 * Menu whose items are replaced by fresh actions each time it is about to be shown, so the
	 * list and check marks reflect the host's current state.
	 */
	public class SubMenu extends MenuManager implements IMenuListener
	{
		private class GlobalResourceActiveConfigurationAction extends Action
		{
			private String m_strConfigName;
			private int m_nConfigIndex;
			private int m_nCmdID;
			
			/**
			 * The checked state is read once, here, so each rebuild of the submenu reads the
			 * host's status again.
			 */
			public GlobalResourceActiveConfigurationAction(int nConfigIndex,
					int nCmdID,
					String strConfigName)
			{
				super(strConfigName);
				
				m_strConfigName = strConfigName;
				m_nConfigIndex = nConfigIndex;
				m_nCmdID = nCmdID;

				// status bit 4 marks the command as checked
				int status = m_myPlugin.queryActionStatus(m_nCmdID);
				setChecked((status & 4) != 0);
			}

		 	/**
		 	 * Runs the configuration's command, then refreshes every registered combo box so they
		 	 * show the newly active configuration.
		 	 */
		 	public void run ()
		 	{
		 		m_myPlugin.doAction(m_nCmdID);		 		
		 		onModified();
		 	}
		}

		public SubMenu()
		{
			super(ICMessages.GRMenuTextActiveConfiguration);
		 	
			// A placeholder action gives the menu an item until menuAboutToShow first clears it
			// with removeAll.
			add(new Action("Dummy") {});
		 	addMenuListener(this);
		}
		
		/**
		 * Returns early, without removing the old items, when the constructor could not find the
		 * command range.
		 */
		public void menuAboutToShow(IMenuManager manager)
		{
			if (m_nFirstConfigCmdID == 0)
				return;
			
		 	removeAll();
		 	
		 	Vector<String> configNames = getConfigurationNamesForMenu();
		 					 	
			int index = 0;
		 	Iterator<String> iter = configNames.iterator();
			while (iter.hasNext())
				add(new GlobalResourceActiveConfigurationAction(index, m_nFirstConfigCmdID + index++, iter.next()));
		}
	}
	
	/**
	 * Toolbar combo listing all configurations by name; it is not placed in menus and not bound to
	 * keys.
	 */
	public class ComboBox implements ICCommandManager.IICCommand
	{
		protected Combo combo;
		protected ToolItem toolitem;
		/**
		 * Configuration count seen by the last refresh; starting at 0 means the first refresh with
		 * any configurations rebuilds the list.
		 */
		protected int m_nNumberOfConfigs = 0;
		
	    private static final String CONTRIBUTION_ITEM_ID = "com.jalnolix.eclipse.ComboBox.GR";

		/**
		 * Toolbar contribution that forwards filling and visibility to the enclosing ComboBox, and
		 * is removed by CONTRIBUTION_ITEM_ID in uncontributeFromToolBar.
		 */
		private class ComboBoxContributionItem extends ContributionItem {
			
	        public ComboBoxContributionItem() 
	        {
				super(CONTRIBUTION_ITEM_ID);
			}

			public final void fill(Composite parent) 
			{
				createControl(parent);
			}

			/**
			 * Contributes nothing when placed in a menu.
			 */
			public final void fill(Menu parent, int index) 
			{
			}

			public void fill(ToolBar parent, int index) 
			{
				ComboBox.this.fill(parent, index);
			}
	        
			public void setVisible(boolean visible) {
				ComboBox.this.setVisible(visible);
				super.setVisible(visible);
			}
	    }

		/**
		 * Rebuilds the items only when a host name is missing from the combo or the count has
		 * changed. For example, a combo showing Debug and Release that is told about Debug,
		 * Release and Test rebuilds. It then selects the first configuration whose command status
		 * has bit 4 set, or item 0 when none has.
		 */
		void refresh()
		{
			if (combo == null || combo.isDisposed())
				return;
			
			boolean bHasBeenModified = false;
			
        	Iterator<String> iter = getConfigurationNames().iterator();
        	while (iter.hasNext())
        	{
        		String strConfigName = iter.next();
        		if (combo.indexOf(strConfigName) < 0)
        			bHasBeenModified = true;
        	}

        	int nNumberOfConfigs = getNumberOfConfiguration();
        	if (m_nNumberOfConfigs != nNumberOfConfigs)
        	{
        		m_nNumberOfConfigs = nNumberOfConfigs;
        		bHasBeenModified = true;
        	}

        	if (bHasBeenModified)
        	{
    			// SWT errors raised while rebuilding are ignored, which leaves the combo partly
    			// filled.
    			try
    			{
    				combo.removeAll();
        	    	int index = 0;
        	    	int selectedConfig = -1;

        	    	iter = getConfigurationNames().iterator();
        	    	while (iter.hasNext())
        			{
        	    		combo.add(iter.next());

        	    		if (selectedConfig < 0)
        	    		{
        	    			// status bit 4 marks the command as checked
        	    			int status = m_myPlugin.queryActionStatus(m_nFirstConfigCmdID + index);
        	    			if ((status & 4) != 0)
        	    				selectedConfig = index;
        	    		}
        	    		
        	    		index++;
        			}

        	    	if (selectedConfig >= 0)
        	    	{
        	    		combo.select(selectedConfig);
        	    	}
        	    	else
        	    		combo.select(0);
    			}
    			catch (SWTException e)
    			{
    			}
        	}
		}

		protected int computeWidth(Control control) 
		{
			return control.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x;
		}

		/**
		 * fill(ToolBar, int) sets toolitem before calling this, because the width of the sample
		 * text is applied to it.
		 */
		protected Control createControl(Composite parent) 
		{
			combo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
			combo.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					ComboBox.this.handleWidgetSelected(e);
				}
				public void widgetDefaultSelected(SelectionEvent e) {
					ComboBox.this.handleWidgetDefaultSelected(e);
				}
			});
			
			// Every mouse-up re-reads the host's configurations, so names added elsewhere appear
			// when the user opens the list.
			combo.addListener(SWT.MouseUp, new Listener(){

				public void handleEvent(Event event) {
					ComboBox.this.refresh();
				}
				
			});

			combo.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					dispose();
				}
			});
			
			// The sample text only sizes the tool item; refresh then replaces the contents with
			// the real names.
			combo.setText(getExampleTextForWidthComputation());
			toolitem.setWidth(computeWidth(combo));
			
			refresh();
			combo.setEnabled(true);
			return combo;
		}

		protected String getExampleTextForWidthComputation() {
			// Sample text used to compute the width of the combo box.
			return "Release "; //$NON-NLS-1$
		}

		public void dispose() {
		}
		
		protected void handleWidgetDefaultSelected(SelectionEvent event) {
			// Do the same thing as for widgetSelected
			handleWidgetSelected(event);
		}
		
		/**
		 * Writes the name of the selected item to property 1012; a negative index (nothing
		 * selected) writes nothing.
		 */
		protected void handleWidgetSelected(SelectionEvent event) {
			if (combo == null || combo.isDisposed())
				return;
			
			int index = combo.getSelectionIndex();
			if (index < 0)
				return;

			// activate the selected configuration
			m_myPlugin.getAutomIF().setProperty(1012, new Variant(combo.getItem(combo.getSelectionIndex())));
		}

		/**
		 * Hosts the combo inside a SEPARATOR tool item, the kind of ToolItem that can hold a
		 * control.
		 */
		public void fill(ToolBar parent, int index) {
			toolitem = new ToolItem(parent, SWT.SEPARATOR, index);
			Control control = createControl(parent);
			toolitem.setControl(control);
		}

		public void setVisible(final boolean visible) 
		{
			if (combo == null || combo.isDisposed())
				return;

			combo.setVisible(visible);
		}

    	public boolean isSupported()
    	{
    		// the combo box is supported even if no file is open
    		return true;
    	}
    	
    	public void contributeToMenu(IMenuManager menuManager, String insertBeforeMe)
    	{
    	}

    	public void contributeToToolBar(IToolBarManager toolBarManager)
    	{
			toolBarManager.add(new ComboBoxContributionItem());
    	}

    	public void uncontributeFromToolBar(IToolBarManager toolBarManager)
    	{
			toolBarManager.remove(CONTRIBUTION_ITEM_ID);
    	}

		public void registerAction(IKeyBindingService kbService)
		{
			// we don't register the combobox with the keyboard service
		}

		public void setDefaultAcceleratorBinding()
		{
			// we don't register the combobox with the keyboard service
		}

		public void updateMenuVisibility(boolean bMakeVisible)
		{
			// we don't put the combobox in the menu
		}

		public void updateStatus()
		{
			// updating of combobox is handled in a different way
		}

        /**
         * Reads the string in property 1012 and selects it in the combo, calling refresh first
         * when the name is not yet listed. Hidden or disposed combos are skipped.
         */
        public void updateStatus2()
        {
            if (combo == null || combo.isDisposed() || !combo.isVisible())
                return;

            String strActiveConfig = m_myPlugin.getAutomIF().getProperty(1012).getString();

			try
            {
				// make sure the config is in the list
				int index = combo.indexOf(strActiveConfig);
				if (index < 0)
				{
					refresh();
					index = combo.indexOf(strActiveConfig);
				}
				
				// make sure the right config is active
				combo.select(index);

				// Clears the highlighted text range, not the selected item.
				combo.clearSelection();
			}
			catch (SWTException e)
            {
            }
        }

    	public void updateToolbarVisibility(boolean bMakeVisible)
    	{
			setVisible(bMakeVisible);
    	}
	}

	/**
	 * One instance per plugin, created on first request and reused after that.
	 */
	private static HashMap<ICPlugin, ICGlobalResourcesActiveConfiguration> m_lInstances = new HashMap<ICPlugin, ICGlobalResourcesActiveConfiguration>();
	
	private static ICGlobalResourcesActiveConfiguration getInstance(ICPlugin plugin)
	{
		if (m_lInstances.containsKey(plugin))
			return m_lInstances.get(plugin);
		
		ICGlobalResourcesActiveConfiguration newInstance = new ICGlobalResourcesActiveConfiguration(plugin);
		m_lInstances.put(plugin, newInstance);
		
		return newInstance;
	}
	
	/**
	 * Registers the new box so onModified can reach it; submenus are not registered.
	 */
	public static ComboBox createComboBox(ICPlugin plugin)
	{
		ICGlobalResourcesActiveConfiguration instance = getInstance(plugin); 
		ComboBox newBox = instance.new ComboBox();
		instance.m_myComboBoxes.add(newBox);
		return newBox;
	}
	
	public static SubMenu createSubMenu(ICPlugin plugin)
	{
		ICGlobalResourcesActiveConfiguration instance = getInstance(plugin); 
		return instance.new SubMenu();
	}
	
	protected ICPlugin m_myPlugin;
	/**
	 * 0 means the range commands were not found, and the menu code treats 0 as "no
	 * configurations".
	 */
	protected int m_nFirstConfigCmdID = 0;
	protected int m_nLastConfigCmdID = 0;
	private Vector<ComboBox> m_myComboBoxes = new Vector<ComboBox>();

	/**
	 * Looks up the first and last submenu entry commands, whose action IDs bound the range that
	 * getConfigurationNamesForMenu scans.
	 */
	private ICGlobalResourcesActiveConfiguration(ICPlugin plugin)
	{
		m_myPlugin = plugin;
		
		ICCommandManager.ICCommand firstCommand = m_myPlugin.m_commandManager.getCommand("IDC_GLOBALRESOURCES_SUBMENUENTRY1");
		ICCommandManager.ICCommand lastCommand = m_myPlugin.m_commandManager.getCommand("IDC_GLOBALRESOURCES_SUBMENUENTRY_LAST");
		
		if (firstCommand != null && lastCommand != null)
		{
			m_nFirstConfigCmdID = firstCommand.getActionId();
			m_nLastConfigCmdID = lastCommand.getActionId();
		}
		else
		{
			ICPlugin.ERROR("Inconsistent definition of global resources commands");
		}
	}
	
	/**
	 * Asks method 1008 about each command ID from first to last, inclusive, and stops at the first
	 * one reported as not found. With IDs 500 to 519, for example, it returns at most 20 names and
	 * fewer if an entry is missing.
	 */
	public Vector<String> getConfigurationNamesForMenu()
	{
		Vector<String> configNames = new Vector<String>();
		
		if (m_nFirstConfigCmdID == 0)
			return configNames;
			
		for (int cmdID = m_nFirstConfigCmdID; cmdID <= m_nLastConfigCmdID; cmdID++)
		{
			// arguments: command id, menu text (BSTR), found flag (BOOL)
			Variant[] arg = new Variant[3];
			arg[0] = new Variant(cmdID);
			// The last two arguments are allocated for the host to fill in as outputs.
			arg[1] = m_myPlugin.REFL_GlobalAlloc(COM.VT_BSTR);
			arg[2] = m_myPlugin.REFL_GlobalAlloc(COM.VT_BOOL);
			m_myPlugin.getAutomIF().invoke(1008, arg);

			String cmdText = arg[1].getString();
			boolean bFoundItem = arg[2].getBoolean();
			if (!bFoundItem)
				break;
			
			configNames.add(cmdText);
		}

		return configNames;
	}

	/**
	 * Reads the configuration count from property 1010; refresh compares it with
	 * m_nNumberOfConfigs to detect changes.
	 */
	public int getNumberOfConfiguration()
	{
		return m_myPlugin.getAutomIF().getProperty(1010).getInt();
	}
	
	/**
	 * Fetches one name per index through method 1011, re-reading the count on each loop test.
	 */
	public Vector<String> getConfigurationNames()
	{
		Vector<String> configNames = new Vector<String>();
		
    	for (int nConfigIndex = 0; nConfigIndex < getNumberOfConfiguration(); nConfigIndex++)
		{
			// arguments: configuration index, configuration name (BSTR)
        	Variant[] arg = new Variant[2];
        	arg[0] = new Variant(nConfigIndex);
        	arg[1] = m_myPlugin.REFL_GlobalAlloc(COM.VT_BSTR);
        	m_myPlugin.getAutomIF().invoke(1011, arg);
        	configNames.add(arg[1].getString());
		}
    	
    	return configNames;
	}

	/**
	 * Called after a menu action runs, so that every registered combo re-selects the active
	 * configuration.
	 */
	protected void onModified()
	{
		Iterator<ComboBox> iter = m_myComboBoxes.iterator();
		while (iter.hasNext())
		{
			ComboBox comboBox = iter.next();
			comboBox.updateStatus2();
		}
	}
}
