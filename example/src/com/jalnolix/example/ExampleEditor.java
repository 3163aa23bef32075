package com.jalnolix.example;

import com.jalnolix.eclipseplugin.ICContextSet;
import com.jalnolix.eclipseplugin.ICEditor;

/**
 * The editor hosting the stand-in's document control, with the view modes TextView and GridView.
 */
public class ExampleEditor extends ICEditor
{
	public static final ICContextSet VIEW_MODES = new ICContextSet("ViewModes");
	static
	{
		VIEW_MODES.AddContext("TextView", 1);
		VIEW_MODES.AddContext("GridView", 2);
	}

	public ExampleEditor()
	{
		super("JalnolixExample.Document", ExamplePlugin.getDefault());
		// the control starts in its text view
		m_eCurrentViewMode = VIEW_MODES.GetContext(1);
	}

	public ICContextSet CB_GetViewModes()
	{
		return VIEW_MODES;
	}
}
