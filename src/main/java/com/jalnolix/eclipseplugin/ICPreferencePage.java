package com.jalnolix.eclipseplugin;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Base class for application specific preference page. 
 */
public abstract class ICPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage, SelectionListener 
{
	/**
	 * These strings are the keys of values already saved in the plugin store. Renaming a key loses
	 * those values.
	 */
	public static final String PREF_AUTO_SWITCH_PERSPECTIVE = "autoSwitchToXMLSpyPerspective"; //$NON-NLS-1$
	public static final String PREF_SKIP_AUTO_SWITCH_DIALOG = "skipAutoSwitchDialog"; //$NON-NLS-1$
    
    /**
     * Asks only when the shell is visible and the user has not chosen to skip the question.
     * Otherwise it just returns the stored choice.
     */
    public static boolean checkPerspecitveAutoSwitch (ICPlugin plugin,
                                                      Shell shell,
                                                      String strFileName)
    {

        if (shell.isVisible () && !plugin.getPreferenceStore ().getBoolean (PREF_SKIP_AUTO_SWITCH_DIALOG))
        {
            MessageDialogWithToggle dialog = MessageDialogWithToggle.openYesNoQuestion (
                    shell,
                    strFileName ,
                    NLS.bind(ICMessages.PerspectiveAutoSwitchMessagePrompt1,               
                             plugin.CB_GetProductName ()) +
                            NLS.bind(ICMessages.PerspectiveAutoSwitchMessagePrompt2, 
                                                               plugin.CB_GetProductName ()),
                    ICMessages.PerspectiveAutoSwitchTogglePrompt, 
                    true, 
                    plugin.getPreferenceStore (),
                    PREF_AUTO_SWITCH_PERSPECTIVE);
            // The toggle starts checked, so unless the user clears it, the question is not asked
            // again.
            plugin.getPreferenceStore ().setValue (PREF_SKIP_AUTO_SWITCH_DIALOG, dialog.getToggleState ());
            // Yes stores true and No stores false; that answer is what gets returned below.
            plugin.getPreferenceStore ().setValue (PREF_AUTO_SWITCH_PERSPECTIVE, dialog.getReturnCode () == IDialogConstants.YES_ID);
        }
        return plugin.getPreferenceStore ().getBoolean (ICPreferencePage.PREF_AUTO_SWITCH_PERSPECTIVE); 
    }
 
    /**
     * Constructor.
     * @param i_myPlugin the plugin this page belongs to
     * @param strOptionsActionId id of the action that opens the application options
     */
	protected ICPreferencePage(ICPlugin i_myPlugin, String strOptionsActionId) 
	{
        m_myPlugin = i_myPlugin;
        // A negative id marks the options action as unavailable, and the button then does nothing.
        m_iApplicationOptionsCommandId = i_myPlugin.m_commandManager.getActionId (strOptionsActionId);
	}

	/**
	 * Check box that controls the automatic perspective switch
	 */
    private Button m_autoSwitchCheckBox;

    /**
     * The plugin this page belong to
     */
    private ICPlugin m_myPlugin; 

    /**
     * The command id of the application options action
     */
    private int m_iApplicationOptionsCommandId; 
    
    /**
     * Button of the shared options group
     */
    private Button m_sharedOptionsButton;
    
    protected Control createContents(Composite parent)
    {
        Composite topLevelComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
        layout.verticalSpacing = 10;
		topLevelComposite.setLayout(layout);

		// Subclass options sit between the perspective and application groups. initializeValues
		// must run after the check box exists.
		createControlPerspectiveSwitch (topLevelComposite);
		createControlAdditionOptions(topLevelComposite);
		createControlApplicationOptions (topLevelComposite);

        initializeValues ();

		return topLevelComposite;
	}

	/**
	 * This method is called from <code>createContents</code> and is expected to 
	 * create the controls that perform the application specific functions. 
	 * @param i_parent
	 */
    protected void createControlAdditionOptions (Composite i_parent)
    {        
    }
    
    /**
     * Creates the perspective switch control (check box in a group-box). 
     * @param i_parent the parent component that gets the new control added 
     * @return the control that contains the perspective switch options.
     */
    private Control createControlPerspectiveSwitch (Composite i_parent)
    {
        Group autoSwitch = new Group(i_parent, SWT.NONE);
        autoSwitch.setText(NLS.bind(ICMessages.PrefsPerspectiveSwitchGroup, m_myPlugin.CB_GetProductName ()));		
        
		GridLayout groupLayout = new GridLayout(1, true);
		groupLayout.marginHeight = 5;
		groupLayout.marginWidth = 5;
		autoSwitch.setLayout(groupLayout);
		autoSwitch.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		m_autoSwitchCheckBox = new Button(autoSwitch, SWT.CHECK);
		m_autoSwitchCheckBox.setText(NLS.bind(ICMessages.PrefsPerspectiveSwitchButton, m_myPlugin.CB_GetProductName ()));
        
        return autoSwitch;    	
    }

    private Control createControlApplicationOptions (Composite i_parent)
    {
        Group sharedOptions = new Group(i_parent, SWT.NONE);
        sharedOptions.setText(NLS.bind (ICMessages.PrefsOptionsGroup, m_myPlugin.CB_GetProductName ()));		
        
		GridLayout sharedLayout = new GridLayout();
		sharedLayout.marginHeight = 10;
		sharedLayout.marginWidth = 5;
		sharedOptions.setLayout(sharedLayout);
		sharedOptions.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        m_sharedOptionsButton = new Button (sharedOptions, SWT.NONE);
		m_sharedOptionsButton.setText (NLS.bind (ICMessages.PrefsOptionsButton, m_myPlugin.CB_GetProductName ()));	
		m_sharedOptionsButton.setLayoutData(new GridData(SWT.BEGINNING));
        m_sharedOptionsButton.addSelectionListener(new SelectionListener ()
        {
            public void widgetSelected(SelectionEvent i_e)
            {
                if (m_myPlugin.isInitialized ())
                {
                    // Only when the plugin is initialized; otherwise the license problem box is
                    // shown.
                    if (m_iApplicationOptionsCommandId >= 0)
                        m_myPlugin.doAction (m_iApplicationOptionsCommandId);
                }
                else
                {
                    m_myPlugin.showLicenseProblemBox ();
                }
            }
        
            public void widgetDefaultSelected(SelectionEvent i_e)
            {
            }
        
        });

        return sharedOptions;    	
    }

    
	/**
	 * Not used.
	 * 
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
    public void init(IWorkbench workbench)
	{
	}

	/**
	 * Initializes states of the controls using default values in the 
	 * preference store.
	 */
    private void initializeDefaults()
	{
		IPreferenceStore store = getPreferenceStore();

		m_autoSwitchCheckBox.setSelection(store
				.getDefaultBoolean(PREF_AUTO_SWITCH_PERSPECTIVE));
	}

	/**
	 * Initializes states of the controls from the preference store.
	 */
    private void initializeValues()
	{
		IPreferenceStore store = getPreferenceStore();

		m_autoSwitchCheckBox.setSelection(store.getBoolean(PREF_AUTO_SWITCH_PERSPECTIVE));
	}

	/**
	 * Stores the values of the controls back to the preference store.
	 */
    private void storeValues()
	{
		IPreferenceStore store = getPreferenceStore();

		store.setValue(PREF_AUTO_SWITCH_PERSPECTIVE, m_autoSwitchCheckBox
						.getSelection());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#doComputeSize()
	 */
	protected Point doComputeSize ()
    {
        // Re-evaluated each time the page is sized, so the button follows the plugin's current
        // initialization state.
        m_sharedOptionsButton.setEnabled (m_myPlugin.isInitialized ());

        return super.doComputeSize();
	}

	/**
	 * Returns the preference store of this preference page. <p>
	 * This implementation retrieves the preference store from the plug-in.
	 * </p>
	 * 
	 * @return the preference store
	 */
	protected IPreferenceStore doGetPreferenceStore()
	{
		// Same store that checkPerspecitveAutoSwitch reads and writes.
		return m_myPlugin.getPreferenceStore();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	protected void performDefaults()
	{
		super.performDefaults();

		// Only the check box is reset; the skip-dialog flag is neither shown on this page nor
		// reset by it.
		initializeDefaults();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.IPreferencePage#performOk()
	 */
	public boolean performOk()
	{
		// store values
		storeValues();
		// stores values in preference store
		m_myPlugin.savePluginPreferences();

		// The values are saved to disk before returning, and the page always accepts OK.
		return true;
	}

    /* (non-Javadoc)
     * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
     */
    public void widgetDefaultSelected(SelectionEvent i_e)
    {
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
     */
    public void widgetSelected(SelectionEvent i_e)
    {
    }
}
