/*
 * Holds the plugin's user-visible texts as public static String fields. The static initializer
 * fills them through NLS from the icmessages resource bundle. Each field receives the value of the
 * bundle key with the same name, so a field is renamed together with its key. Callers such as the
 * active configuration submenu read the fields directly, for example GRMenuTextActiveConfiguration
 * as its title.
 */
package com.jalnolix.eclipseplugin;

import org.eclipse.osgi.util.NLS;

public class ICMessages extends NLS {
	
	/**
	 * Base name of the properties bundle that NLS loads from this package.
	 */
	private static final String BUNDLE_NAME = "com.jalnolix.eclipseplugin.icmessages"; //$NON-NLS-1$
	
	/**
	 * Texts for the save-as-external and save-to-URL commands and for an empty dynamic command
	 * group.
	 */
	public static String SaveAsExternalMenuText;
	public static String SaveAsExternalTooltip;
	public static String SaveToUrlMenuText;
	public static String EmptyDynamicCommandGroup;

	/**
	 * Dialog button labels, prompts and preference page texts.
	 */
	public static String OKPrompt;
	public static String CancelPrompt;
	public static String ErrorPrompt;
	public static String ReadOnlyPrompt;
	public static String WritablePrompt;
	public static String FileChangedAlertPrompt;
	public static String YesPrompt;
	public static String NoPrompt;
	public static String PerspectiveAutoSwitchMessagePrompt1;
	public static String PerspectiveAutoSwitchMessagePrompt2;
	public static String PerspectiveAutoSwitchTogglePrompt;
	public static String PrefsPerspectiveSwitchGroup;
	public static String PrefsPerspectiveSwitchButton;
	public static String PrefsOptionsGroup;
	public static String PrefsOptionsButton;

	/**
	 * Questions asked before a file is reloaded.
	 */
	public static String FileReloadQuery;
	public static String ChangedFileReloadQuery;

	/**
	 * Menu texts for the global resources entries.
	 */
	public static String GRSubmenuGlobalResources;
	public static String GRMenuTextManageGlobalResources;
	public static String GRMenuTextActiveConfiguration;
	public static String GRMenuTextOpenGlobalResource;
	
	/**
	 * Error messages for licensing, commands, toolbars, menus, editors and cursor handling.
	 */
	public static String LicenseProblem;
	public static String ControlAccessProblem;
	public static String PluginNotAvailable;
	public static String FileOpenError;
	public static String HelpFileError;
	public static String FileChangeAlertError;
	public static String PerspectiveSwitchError;
	public static String ActionBarContributorSingletonError;
	public static String ActionInvalidCommandID;
	public static String ActionInvalidParent;
	public static String ActionDropDownError;
	public static String ActionInvalidCommand;
	public static String ActionInvalidCommandType;
	public static String ToolbarNotSupported;
	public static String ToolbarNotDefined;
	public static String MenuNotSupported;
	public static String CommandDefinitionError;
	public static String CommandListError;
	public static String SkipMenuSeparator;
	public static String InvalidMenuEntry;
	public static String CommandReadingError;
	public static String VisibilityUpdateError;
	public static String ToolbarStatusUpdateError;
	public static String EventHandlingError;
	public static String EditorInvalidFile;
	public static String EditorInvalidInput;
	public static String ActionError;
	public static String CursorLocationGetError;
	public static String CursorLocationSetError;
	public static String NewFileTemplateAccessError;
	
	/**
	 * Further prompts, followed by trace texts that report editor part events and the file or
	 * stream opened in an editor.
	 */
	public static String SavetyCheckPrompt;
	public static String FileOpenProblemPrompt;
	public static String CannotAccessPlugin;
	public static String NewEditorNotSupported;
	public static String FeatureNotSupportedTitle;
	public static String FeatureNotSupportedText;
	public static String IntegrationPackageProblem;
	public static String HelperWindowNotAvailable;
	public static String PartOpened;
	public static String PartBroughtToTop;
	public static String PartActivated;
	public static String PartDeactivated;
	public static String PartClosed;
	public static String EditorFileTrace;
	public static String EditorExternalFileTrace;
	public static String EditorStreamTrace;
    
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, ICMessages.class);
	}

}
