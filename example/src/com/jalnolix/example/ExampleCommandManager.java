package com.jalnolix.example;

import com.jalnolix.eclipseplugin.ICCommandManager;
import com.jalnolix.eclipseplugin.ICPlugin;

public class ExampleCommandManager extends ICCommandManager
{
	public static final String CONTEXT_ID = "com.jalnolix.example.context";

	public ExampleCommandManager(ICPlugin i_myPlugin)
	{
		super(i_myPlugin);
	}

	/**
	 * The commands that the control checks: word wrap, the view modes and the zoom steps.
	 */
	protected boolean CB_IsToggleCommand(String i_strCommandName)
	{
		return i_strCommandName.startsWith("ID_VIEW_") || i_strCommandName.startsWith("ID_ZOOM_");
	}

	/**
	 * The zoom buttons go to the helper view's tool bar; the Tools menu shows in the text view only.
	 */
	protected void CB_UpdateCommands() throws Exception
	{
		getToolbar("ZoomToolbar").belongsToViewBar(ExamplePlugin.VIEW_ID);
		setMenuVisibility(getCommandGroup(MENU_COMMAND_GROUP_PREFIX + 2), ExampleEditor.VIEW_MODES.new ICContextSubSet("TextView"));
	}

	/**
	 * The key bindings go to the first context, which is active while the editor or the view is.
	 */
	protected String[] getContextIDs()
	{
		return new String[] { CONTEXT_ID };
	}
}
