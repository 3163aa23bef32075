package com.jalnolix.eclipseplugin.tests;

import org.eclipse.team.core.RepositoryProvider;

/** A team provider that gives no file modification validator (tests/plugin.xml registers it). */
public class NoValidatorProvider extends RepositoryProvider {
	static final String ID = "com.jalnolix.eclipseplugin.tests.noValidator";

	public String getID() { return ID; }
	public void configureProject() {}
	public void deconfigure() {}
}
