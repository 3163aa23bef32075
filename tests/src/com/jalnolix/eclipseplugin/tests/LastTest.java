/*
 * Runs after every other test class, with its methods in @Order order, because it leaves the
 * shared plug-in disabled and then stopped. The first test fires event 0x3ED on the plug-in's
 * control site while a product editor and the preferences dialog are open. It checks that the
 * editor was swapped for a text editor on the same file, and that the options button, the helper
 * view and a new product editor each refuse. The second test stops the bundle and waits for the
 * idle thread to end.
 */
package com.jalnolix.eclipseplugin.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.*;
import com.jalnolix.eclipseplugin.*;
import com.jalnolix.example.ExamplePlugin;
import java.util.List;

/** Ends the session's plug-in: a licence problem disables it for good, then it is stopped. */
@Order(Integer.MAX_VALUE) // after all other classes (junit-platform.properties)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class LastTest extends TestBase {

	@Test
	@Order(1) // a licence problem disables the plug-in and reopens its files in the text editor; then its parts refuse
	void licenceProblemDisablesPlugin() throws Exception {
		IFile f = wsFile("licence.jxd", "licence");
		open(f);
		PreferenceDialog preferences = PreferencesUtil.createPreferenceDialogOn(shell(), "com.jalnolix.example.preferences", null, null);
		// Without this, open() would block in the dialog's loop; the dialog must already be
		// showing when the event fires so that its options button can be pressed afterwards.
		preferences.setBlockOnOpen(false);
		preferences.open();
		fire(plugin().getControlSite(), 0x3ED);
		assertFalse(plugin().isInitialized());
		IEditorPart text = page().getActiveEditor();
		assertInstanceOf(ITextEditor.class, text);
		assertEquals(f, text.getEditorInput().getAdapter(IFile.class));
		// A single reference shows that the product editor was replaced rather than kept open
		// beside the text editor.
		assertEquals(1, page().getEditorReferences().length);

		List<String> boxes = new ArrayList<>();
		// The button raises a modal MessageBox; answer() records its text and hides it, so
		// notifyListeners returns.
		try (AutoCloseable a = answer(MessageBox.class, box -> boxes.add(message(box)))) {
			find(preferences.getShell(), Button.class, b -> b.getText().equals(NLS.bind(ICMessages.PrefsOptionsButton, "Example")))
					.notifyListeners(SWT.Selection, new Event());
		}
		preferences.close();
		assertEquals(List.of(NLS.bind(ICMessages.LicenseProblem, "Example")), boxes);
		Label label = (Label) field(page().showView(ExamplePlugin.VIEW_ID), "m_errorLable");
		assertTrue(label.getVisible());
		assertEquals(NLS.bind(ICMessages.CannotAccessPlugin, "Example"), label.getText());
		// The workbench still returns a part here, but it is not the product editor, and its
		// private "error" status carries the refusal.
		IEditorPart refused = IDE.openEditor(page(), wsFile("refused.jxd", ""), ExamplePlugin.EDITOR_ID);
		assertFalse(refused instanceof ICEditor);
		assertEquals(NLS.bind(ICMessages.PluginNotAvailable, "Example"), ((IStatus) field(refused, "error")).getMessage());
		page().hideView(page().findView(ExamplePlugin.VIEW_ID));
	}

	@Test
	@Order(2) // stopping the plug-in ends its idle thread
	void stopEndsIdleThread() throws Exception {
		Thread idle = ProductCallsTest.idleThread();
		assertTrue(idle.isAlive());
		plugin().getBundle().stop();
		// The thread may end only after stop() returns, so spin pumps events for up to five
		// seconds before failing.
		spin(() -> !idle.isAlive());
	}
}
