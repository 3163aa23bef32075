/*
 * Hands the base matching strategy the example plug-in and ICEditorInputFactory's id, because the
 * constructor Eclipse calls takes no arguments.
 */
package com.jalnolix.example;

import com.jalnolix.eclipseplugin.ICEditorInputFactory;
import com.jalnolix.eclipseplugin.ICEditorMatchingStrategy;

public class ExampleEditorMatchingStrategy extends ICEditorMatchingStrategy
{
	public ExampleEditorMatchingStrategy()
	{
		super(ExamplePlugin.getDefault(), ICEditorInputFactory.getFactoryId());
	}
}
