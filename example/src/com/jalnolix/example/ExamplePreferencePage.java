package com.jalnolix.example;

import com.jalnolix.eclipseplugin.ICPreferencePage;

/**
 * Its options button runs the control's options command.
 */
public class ExamplePreferencePage extends ICPreferencePage
{
	public ExamplePreferencePage()
	{
		super(ExamplePlugin.getDefault(), "ID_TOOLS_OPTIONS");
	}
}
