package com.jalnolix.example;

import com.jalnolix.eclipseplugin.ICActionBarContributor;

/**
 * The editor's contributor: Eclipse creates it without arguments, so it hands in the plug-in.
 */
public class ExampleActionBarContributor extends ICActionBarContributor
{
	public ExampleActionBarContributor()
	{
		super(ExamplePlugin.getDefault());
	}
}
