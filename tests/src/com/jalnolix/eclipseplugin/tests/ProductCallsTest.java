package com.jalnolix.eclipseplugin.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.*;
import org.eclipse.core.runtime.*;
import org.eclipse.jface.dialogs.*;
import org.eclipse.jface.preference.*;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.*;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.Test;
import com.jalnolix.eclipseplugin.*;
import com.jalnolix.example.ExampleCommandManager;
import com.jalnolix.example.ExamplePlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import java.util.List;

/** The plug-in, its views, preferences, perspectives, files and help as the product uses them. */
public class ProductCallsTest extends TestBase {

	/** A product whose control is not registered. */
	static class Unregistered extends ICPlugin {
		Unregistered() { m_commandManager = new ExampleCommandManager(this); }
		public String CB_GetResourceID() { return "tests.unregistered"; }
		public String CB_GetProductName() { return "Unregistered"; }
		public String CB_GetControlName() { return "JalnolixExample.Unregistered"; }
		public ICEditor.ICEditorType CB_IsMyEditor(IEditorPart part) { return ICEditor.ICEditorType.k_nNone; }
		public boolean CB_IsMyView(IViewPart part) { return false; }
		public String CB_GetEditorID() { return null; }
		public ICFileTypeSet CB_GetAllSupportedFileTypes() { return null; }
		public String[] CB_GetFileFilterNames() { return null; }
		public String[] CB_GetFileFilters() { return null; }
		protected ICEditorInput CB_CreateEditorInput(IPath path) { return null; }
		protected ICEditorInput CB_CreateEditorInput(String path) { return null; }
	}

	static Thread idleThread() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().equals("com.jalnolix.eclipseplugin.ICPlugin$IdleThread"))
				return t;
		return null;
	}

	static String read(InputStream in) throws Exception {
		try (in) {
			return new String(in.readAllBytes());
		}
	}

	@Test // the activator started the manager control on the workbench shell, read the commands and runs the idle thread
	void pluginStarted() {
		assertTrue(plugin().isInitialized());
		assertSame(shell(), plugin().getControlSite().getShell());
		assertEquals(2, plugin().m_commandManager.getAllMenus().size());
		assertTrue(idleThread().isAlive());
	}

	@Test // an unregistered control shows the "integration package missing" box, once a session; the plug-in starts uninitialized
	void unregisteredControlShowsMissingBoxOnce() throws Exception {
		List<String> shown = new ArrayList<>();
		Unregistered p = null;
		try (AutoCloseable a = answer(MessageBox.class, box -> shown.add(message(box)))) {
			for (int i = 0; i < 2; i++)
				p = new Unregistered();
		}
		assertEquals(List.of(NLS.bind(ICMessages.IntegrationPackageProblem, "Unregistered")), shown);
		BundleContext context = FrameworkUtil.getBundle(getClass()).getBundleContext();
		Thread idle = (Thread) field(p, "m_idleThread");
		p.start(context);
		assertFalse(p.isInitialized());
		p.stop(context);
		spin(() -> !idle.isAlive());
	}

	@Test // the helper view hosts its control, takes its title from it, runs and queries commands, and is shown, hidden and toggled
	void helperView() throws Exception {
		ICEditor e = open(wsFile("view.jxd", ""));
		String id = ExamplePlugin.VIEW_ID;
		ICPlaceholder.BringToTop(id);
		ICPlaceholder v = (ICPlaceholder) page().findView(id);
		assertSame(e, page().getActivePart());
		assertNotNull(v.getViewSite().getActionBars().getToolBarManager().find(PREFIX + "ID_ZOOM_150")); // its tool bar
		spin(() -> "Helper Window 1".equals(v.getPartName()));
		ICPlaceholder.BringToTop(id, false);
		assertSame(v, page().getActivePart());
		boolean was = (v.queryActionStatus(32810) & 4) != 0;
		plugin().m_commandManager.getCommand("ID_VIEW_WORDWRAP").run();
		assertEquals(!was, (v.queryActionStatus(32810) & 4) != 0);
		page().activate(e);
		ICPlaceholder.Hide(id);
		assertNull(page().findView(id));
		assertSame(e, page().getActivePart());
		ICPlaceholder.Toggle(id);
		Label error = (Label) field(page().findView(id), "m_errorLable");
		assertSame(e, page().getActivePart());
		assertFalse(error.getVisible());
		IDE.openEditor(page(), wsFile("plain.txt", "")); // the helper windows serve product editors only
		assertTrue(error.getVisible());
		ICPlaceholder.Toggle(id);
		assertNull(page().findView(id));
	}

	@Test // a view shown while no product editor had been active (as after a restart) gets its tool bar at the next activation, once
	void viewToolBarAfterRestart() throws Exception {
		page().hideView(page().findView(ExamplePlugin.VIEW_ID));
		assertNull(plugin().m_actionBarContributor);
		IViewPart v = page().showView(ExamplePlugin.VIEW_ID);
		org.eclipse.jface.action.IToolBarManager bar = v.getViewSite().getActionBars().getToolBarManager();
		assertNull(bar.find(PREFIX + "ID_ZOOM_150"));
		ICEditor e = open(wsFile("restart.jxd", ""));
		open(wsFile("restart2.jxd", ""));
		page().activate(e);
		assertEquals(1, Arrays.stream(bar.getItems()).filter(i -> (PREFIX + "ID_ZOOM_150").equals(i.getId())).count());
		page().hideView(v);
	}

	@Test // the preference page shows and stores the auto-switch option
	void preferencePageStoresAutoSwitch() throws Exception {
		IPreferenceStore store = plugin().getPreferenceStore();
		for (boolean value : new boolean[] { true, false }) {
			store.setValue(ICPreferencePage.PREF_AUTO_SWITCH_PERSPECTIVE, !value);
			PreferenceDialog d = PreferencesUtil.createPreferenceDialogOn(shell(), "com.jalnolix.example.preferences", null, null);
			d.setBlockOnOpen(false);
			d.open();
			Button box = find(d.getShell(), Button.class, b -> (b.getStyle() & SWT.CHECK) != 0);
			assertEquals(!value, box.getSelection());
			box.setSelection(value);
			press(d, IDialogConstants.OK_ID);
			assertEquals(value, store.getBoolean(ICPreferencePage.PREF_AUTO_SWITCH_PERSPECTIVE));
		}
	}

	@Test // the auto-switch question is asked once and its answer remembered
	void autoSwitchAskedOnce() throws Exception {
		plugin().getPreferenceStore().setValue(ICPreferencePage.PREF_SKIP_AUTO_SWITCH_DIALOG, false);
		int[] asked = { 0 };
		try (AutoCloseable a = answer(MessageDialogWithToggle.class, d -> {
			asked[0]++;
			press(d, IDialogConstants.YES_ID);
		})) {
			assertTrue(ICPreferencePage.checkPerspecitveAutoSwitch(plugin(), shell(), "a.jxd"));
			assertTrue(ICPreferencePage.checkPerspecitveAutoSwitch(plugin(), shell(), "a.jxd"));
		}
		assertEquals(1, asked[0]);
	}

	@Test // switching to another perspective and back
	void perspectiveSwitchAndBack() throws Exception {
		IPerspectiveDescriptor start = plugin().saveCurrentPerspective();
		IPerspectiveDescriptor other = Arrays.stream(PlatformUI.getWorkbench().getPerspectiveRegistry().getPerspectives())
				.filter(p -> !p.equals(start)).findFirst().get();
		try {
			plugin().setPerspective(other.getId());
			assertEquals(other, page().getPerspective());
			plugin().restoreLastPerspective();
			assertEquals(start, page().getPerspective());
			plugin().setPerspective(other.getId());
			plugin().restoreLastPerspective(); // restored once only
			assertEquals(other, page().getPerspective());
		} finally {
			page().setPerspective(start);
		}
	}

	@Test // a file type gives its template, or the default one; the set gives the dialog's filters and matches file names
	void fileTypesFiltersAndTemplates() throws Exception {
		ICFileTypeSet types = plugin().CB_GetAllSupportedFileTypes();
		assertArrayEquals(new String[] { "*.jxd;*.jxs", "*.jxd", "*.jxs" }, plugin().CB_GetFileFilters());
		assertArrayEquals(new String[] { "All Example Files (*.jxd;*.jxs)", "Example Document(*.jxd)", "Example Sheet(*.jxs)" },
				plugin().CB_GetFileFilterNames());
		assertSame(types.GetFileType(1), types.matches("a.b.jxs"));
		assertNull(types.matches("a.JXS"));
		assertNull(types.matches("a.jxsx"));
		assertNull(types.matches("jxd"));
		assertEquals(read(plugin().getBundle().getEntry("Template/new.jxd").openStream()), read(types.matches("a.jxd").getTemplateFile()));
		assertEquals(read(plugin().getBundle().getEntry("Template/new.xml").openStream()),
				read(new ICFileType(plugin(), "None", "jxn", "none.jxn", "icons/example.gif").getTemplateFile()));
	}

	@Test // the file dialog opens the chosen file in the product editor (GTK's own dialog: answered with xdotool)
	void openExternalFileThroughDialog() throws Exception {
		Path chosen = extFile("chosen.jxd", "chosen");
		try (AutoCloseable typing = typeIntoFileDialog("ctrl+l", "chosen.jxd")) {
			assertTrue(plugin().doOpenExternalFile(chosen.toString()));
		}
		assertEquals("chosen", text((ICEditor) page().getActiveEditor()).getText());
	}

	@Test // the plug-in's help file is resolved and handed to the control, with its absolute path
	void helpFileHandedToControl() throws Exception {
		plugin().callHowToUsePlugin("help/example.html");
		Path help = Path.of(FileLocator.toFileURL(plugin().getBundle().getEntry("help/example.html")).getPath());
		assertEquals(help.toString(), field(field(plugin().getControlSite(), "control"), "helpFile"));
		assertFalse(plugin().AI_ShowHelpFile(help.resolveSibling("missing.html").toString()));
	}
}
