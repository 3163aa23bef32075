package com.jalnolix.eclipseplugin.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.*;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.*;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.ui.*;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.editors.text.ILocationProvider;
import org.eclipse.ui.ide.*;
import org.eclipse.ui.part.FileEditorInput;
import org.junit.jupiter.api.Test;
import com.jalnolix.eclipseplugin.*;
import com.jalnolix.example.*;

/** The product's editor: opening, editing, saving, restoring and matching. */
public class EditorTest extends TestBase {

	/** A file outside the workspace given by location, as other plug-ins' inputs do. */
	record LocationInput(Path file) implements ILocationProvider, org.eclipse.ui.IEditorInput {
		public IPath getPath(Object element) { return IPath.fromOSString(file.toString()); }
		public boolean exists() { return true; }
		public ImageDescriptor getImageDescriptor() { return null; }
		public String getName() { return file.getFileName().toString(); }
		public IPersistableElement getPersistable() { return null; }
		public String getToolTipText() { return getName(); }
		public <T> T getAdapter(Class<T> adapter) { return null; }
	}

	/** A storage (e.g. a repository revision) and its input. */
	record StorageInput(String name, String content) implements IStorageEditorInput, IStorage {
		public IStorage getStorage() { return this; }
		public InputStream getContents() { return new ByteArrayInputStream(content.getBytes(StandardCharsets.ISO_8859_1)); }
		public IPath getFullPath() { return IPath.fromOSString("/repository/" + name); }
		public String getName() { return name; }
		public boolean isReadOnly() { return true; }
		public boolean exists() { return true; }
		public ImageDescriptor getImageDescriptor() { return null; }
		public IPersistableElement getPersistable() { return null; }
		public String getToolTipText() { return name; }
		public <T> T getAdapter(Class<T> adapter) { return null; }
	}

	@Test // every kind of input opens in the product editor
	void everyInputKindOpensInProductEditor() throws Exception {
		ICEditor e = open(wsFile("open.jxd", "in the workspace"));
		assertEquals("in the workspace", text(e).getText());
		assertInstanceOf(ICEditorInput.class, e.getEditorInput());
		assertSame(e.getTitleImage(), e.getTitleImage());
		Path x = extFile("outside.jxd", "outside");
		java.util.List<java.util.concurrent.Callable<IEditorPart>> outside = java.util.List.of(() -> IDE.openEditorOnFileStore(page(), store(x)),
				() -> plugin().openDocument(new LocalFileEditorInput(x.toFile()), ExamplePlugin.EDITOR_ID),
				() -> plugin().openDocument(new LocationInput(x), ExamplePlugin.EDITOR_ID));
		for (java.util.concurrent.Callable<IEditorPart> opener : outside) {
			ICEditor o = (ICEditor) opener.call();
			assertEquals("outside", text(o).getText());
			assertEquals(x.toString(), o.getFilePath());
			page().closeEditor(o, false);
		}
		e = (ICEditor) open(plugin().createEditorInput("http://host/u.jxd"));
		assertEquals("u.jxd", e.getPartName());
		assertThrows(IllegalArgumentException.class, () -> plugin().createEditorInput("http://host:port/u.jxd"));
		e = (ICEditor) open(plugin().createEditorInput("jalnolix://host/j.jxd"));
		assertEquals("jalnolix://host/j.jxd", e.getFilePath());
		e = (ICEditor) open(new StorageInput("s.jxd", "stored"));
		assertEquals("stored", text(e).getText());
		assertEquals("IStorage: s.jxd", e.getPartName());
		e = (ICEditor) open(new StorageInput("latin.jxd", "caf\u00e9"));
		assertArrayEquals("caf\u00e9".getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(Path.of(e.getFilePath())));
	}

	@Test // a second editor on an open file is refused with the error label, and leaves no listener behind
	void secondEditorOnOpenFileShowsErrorLabel() throws Exception {
		IFile f = wsFile("twice.jxd", "");
		ICEditor first = open(f);
		IEditorPart second = page().openEditor(new FileEditorInput(f), ExamplePlugin.EDITOR_ID, true, IWorkbenchPage.MATCH_NONE);
		assertNotSame(first, second);
		Label label = (Label) field(second, "m_errorLable");
		assertTrue(label.getVisible());
		assertEquals(NLS.bind(ICMessages.NewEditorNotSupported, "Example"), label.getText());
		page().closeEditor(second, false);
		assertNull(field(second, "m_lifeCycleListener"));
	}

	@Test // a change in the control makes the editor dirty, Save writes the file through the control
	void changeMakesDirtyAndSaveWrites() throws Exception {
		IFile f = wsFile("save.jxd", "old");
		ICEditor e = open(f);
		text(e).setText("new");
		assertTrue(e.isDirty());
		int[] offered = { 0 }; // a reload for our own save
		try (AutoCloseable a = answer(MessageDialog.class, d -> { offered[0]++; press(d, 1); })) {
			assertTrue(page().saveEditor(e, false));
			idle(300);
		}
		assertEquals(0, offered[0]);
		assertFalse(e.isDirty());
		assertEquals("new", contents(f));
	}

	@Test // under a team provider without a modification validator a change still fires the dirty state
	void changeUnderTeamProviderWithoutValidator() throws Exception {
		IFile f = wsFile("team.jxd", "");
		RepositoryProvider.map(f.getProject(), NoValidatorProvider.ID);
		try {
			ICEditor e = open(f);
			int[] fired = { 0 };
			e.addPropertyListener((source, id) -> fired[0] += id == IEditorPart.PROP_DIRTY ? 1 : 0);
			text(e).setText("changed");
			assertEquals(1, fired[0]);
		} finally {
			RepositoryProvider.unmap(f.getProject());
		}
	}

	@Test // Save As writes where the workspace dialog says and retitles, and a later outside change is offered for reload; a read-only or failed file goes through Save As
	void saveAsAndItsGuards() throws Exception {
		IFile f = wsFile("from.jxd", "from");
		ICEditor e = open(f);
		text(e).setText("as");
		try (AutoCloseable a = answer(SaveAsDialog.class, d -> {
			find(((SaveAsDialog) d).getShell(), Text.class, t -> t.getText().equals("from.jxd")).setText("to.jxd");
			press(d, IDialogConstants.OK_ID);
		})) {
			e.doSaveAs();
		}
		assertEquals("to.jxd", e.getPartName());
		assertEquals("as", contents(f.getProject().getFile("to.jxd")));
		boolean[] offered = { false }; // the saved file's own refresh does not hide the next outside change
		try (AutoCloseable a = answer(MessageDialog.class, d -> { offered[0] = shows(d, NLS.bind(ICMessages.FileReloadQuery, "to.jxd")); press(d, 1); })) {
			f.getProject().getFile("to.jxd").setContents(new ByteArrayInputStream("outside".getBytes()), true, false, null);
			spin(() -> offered[0]);
		}
		page().closeAllEditors(false);

		IFile ro = wsFile("readonly.jxd", "ro");
		ResourceAttributes attributes = ro.getResourceAttributes();
		attributes.setReadOnly(true);
		ro.setResourceAttributes(attributes);
		int[] asked = { 0 };
		try (AutoCloseable a = answer(SaveAsDialog.class, d -> { asked[0]++; press(d, IDialogConstants.CANCEL_ID); })) {
			open(ro).doSave(null);
		} finally {
			attributes.setReadOnly(false);
			ro.setResourceAttributes(attributes);
		}
		assertEquals(1, asked[0]);
		ICEditor failed = (ICEditor) open(plugin().createEditorInput("http://host/failed.jxd"));
		assertTrue(failed.isDirty());
		try (AutoCloseable a = answer(MessageDialog.class, d -> {
			asked[0] += shows(d, NLS.bind(ICMessages.FileOpenProblemPrompt, "http://host/failed.jxd")) ? 1 : 0;
			press(d, 1);
		}); AutoCloseable b = answer(SaveAsDialog.class, d -> { asked[0] += 10; press(d, IDialogConstants.CANCEL_ID); })) {
			failed.doSave(null);
		}
		assertEquals(2, asked[0]); // the question, and no Save As after No
	}

	@Test // Save As External writes to the file chosen in the file dialog (GTK's own: answered with xdotool) and retitles
	void saveAsExternalThroughFileDialog() throws Exception {
		Path first = extFile("first.jxd", "first"), target = first.resolveSibling("saved.jxd");
		ICEditor e = (ICEditor) plugin().openDocument(new LocalFileEditorInput(first.toFile()), ExamplePlugin.EDITOR_ID);
		try (AutoCloseable typing = typeIntoFileDialog("ctrl+a", "saved.jxd")) {
			e.doSaveAsExternal();
		}
		assertEquals("saved.jxd", e.getPartName());
		assertEquals("first", java.nio.file.Files.readString(target));
	}

	@Test // a workspace file changed outside the editor is offered for reload
	void changedWorkspaceFileIsOfferedForReload() throws Exception {
		IFile f = wsFile("reload.jxd", "one");
		ICEditor e = open(f);
		assertTrue(fire(site(e), 1003, false)[0].getBoolean()); // Eclipse handles workspace files
		String[] seen = new String[2];
		try (AutoCloseable a = answer(MessageDialog.class, d -> {
			seen[0] = shows(d, NLS.bind(ICMessages.FileReloadQuery, "reload.jxd")) ? "asked" : "other";
			press(d, 0);
		})) {
			f.setContents(new ByteArrayInputStream("two".getBytes()), true, false, null);
			spin(() -> seen[0] != null);
			spin(() -> "two".equals(text(e).getText()));
		}
		assertEquals("asked", seen[0]);
		text(e).setText("mine");
		try (AutoCloseable a = answer(MessageDialog.class, d -> {
			seen[1] = shows(d, NLS.bind(ICMessages.ChangedFileReloadQuery, "reload.jxd")) ? "asked" : "other";
			press(d, 1);
		})) {
			f.setContents(new ByteArrayInputStream("three".getBytes()), true, false, null);
			spin(() -> seen[1] != null);
		}
		assertEquals("asked", seen[1]);
		assertEquals("mine", text(e).getText());
		ICEditor outside = (ICEditor) plugin().openDocument(new LocalFileEditorInput(extFile("o.jxd", "").toFile()), ExamplePlugin.EDITOR_ID);
		assertFalse(fire(site(outside), 1003, true)[0].getBoolean());
	}

	@Test // the control's title, Save-As and activate events reach the editor
	void controlTitleSaveAsAndActivateEvents() throws Exception {
		IFile f = wsFile("events.jxd", ""), g = wsFile("renamed.jxd", "");
		ICEditor e = open(f);
		fire(site(e), 1006, "Title from the control");
		assertEquals("Title from the control", e.getPartName());
		fire(site(e), 1007, g.getLocation().toOSString());
		assertEquals(g, e.getEditorInput().getAdapter(IFile.class));
		assertEquals("renamed.jxd", e.getPartName());
		open(wsFile("active.jxd", ""));
		assertNotSame(e, page().getActiveEditor());
		fire(site(e), 1005);
		assertSame(e, page().getActiveEditor());
	}

	/** The element as the workbench saves it at exit and restores it at the next start. */
	static ICEditorInput restart(IPersistableElement p) throws Exception {
		XMLMemento m = XMLMemento.createWriteRoot("input");
		p.saveState(m);
		StringWriter w = new StringWriter();
		m.save(w);
		return (ICEditorInput) PlatformUI.getWorkbench().getElementFactory(p.getFactoryId())
				.createElement(XMLMemento.createReadRoot(new StringReader(w.toString())));
	}

	@Test // an editor's input is stored with its location and restored by the factory at the same file and location
	void inputRestoredAtFileAndLocation() throws Exception {
		IFile f = wsFile("restore.jxd", "restored text");
		ICEditor e = open(f);
		text(e).setSelection(2, 5);
		e.doAction(plugin().m_commandManager.getActionId("ID_VIEW_GRID"));
		ICEditorInput local = new ICEditorInput(f.getLocation().toOSString()), back = restart(local);
		assertEquals(ICEditorInputFactory.getFactoryId(), local.getFactoryId());
		assertTrue(back.isLocal());
		assertEquals(local, back);
		back = restart(e.getEditorInput().getPersistable());
		assertTrue(back.isInWorkspace());
		assertEquals(e.getEditorInput(), back);
		page().closeAllEditors(false);
		ICEditor again = (ICEditor) open(back);
		assertEquals("restored text", text(again).getText());
		assertEquals(new Point(2, 5), text(again).getSelection());
		assertEquals("GridView", again.getCurrentViewMode().GetName());
	}

	@Test // opening a file outside the workspace that is already open activates its editor
	void openingOpenFileActivatesItsEditor() throws Exception {
		Path x = extFile("match.jxd", "");
		IEditorPart first = IDE.openEditorOnFileStore(page(), store(x));
		ICEditor other = open(wsFile("other.jxd", ""));
		assertSame(first, IDE.openEditorOnFileStore(page(), store(x)));
		assertSame(first, page().getActiveEditor());
		assertSame(other, open(other.getEditorInput().getAdapter(IFile.class)));
		assertEquals(2, page().getEditorReferences().length);
		// Eclipse 4.34 compares an open editor's input itself too: the product's strategy is asked directly
		IEditorReference ref = (IEditorReference) page().getReference(first);
		assertTrue(new ExampleEditorMatchingStrategy().matches(ref, new FileStoreEditorInput(store(x))));
		assertFalse(new ExampleEditorMatchingStrategy().matches(ref, new FileStoreEditorInput(store(extFile("match.jxd", "")))));
	}

	@Test // Ctrl+S pressed in the control runs Eclipse's bound Save
	void ctrlSInControlSaves() throws Exception {
		IFile f = wsFile("keys.jxd", "");
		ICEditor e = open(f);
		Text t = text(e);
		t.setText("saved by key");
		Event key = new Event();
		key.keyCode = 's';
		key.character = 0x13;
		key.stateMask = SWT.CTRL;
		t.notifyListeners(SWT.KeyDown, key);
		assertFalse(e.isDirty());
		assertEquals("saved by key", contents(f));
	}
}
