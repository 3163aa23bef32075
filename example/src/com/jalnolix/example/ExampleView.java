package com.jalnolix.example;

import com.jalnolix.eclipseplugin.ICPlaceholder;

/**
 * The helper view hosting the stand-in's helper-window control.
 */
public class ExampleView extends ICPlaceholder
{
	public ExampleView()
	{
		super(ExamplePlugin.getDefault());
		m_strControlID = "JalnolixExample.HelperWindow";
		m_ePlaceholderType = 1;
	}
}
