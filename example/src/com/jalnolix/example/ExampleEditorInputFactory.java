package com.jalnolix.example;

import com.jalnolix.eclipseplugin.ICEditorInputFactory;

/**
 * Registered under ICEditorInputFactory.getFactoryId(); restores the editor inputs.
 */
public class ExampleEditorInputFactory extends ICEditorInputFactory
{
}
