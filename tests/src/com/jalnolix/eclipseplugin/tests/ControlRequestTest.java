/*
 * Sends requests to the plug-in's manager control through fire and checks what the workbench does
 * and what each request answers. The requests open or focus files, including packed, URL-style and
 * missing paths, and they close, query and report changes on documents. Path requests carry the
 * file as their first argument, so their answer is at index 1 of the returned Variants, while
 * CLOSED_ALL answers at index 0.
 */
package com.jalnolix.eclipseplugin.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import org.eclipse.core.resources.IFile;
import org.eclipse.swt.ole.win32.*;
import org.junit.jupiter.api.Test;
import com.jalnolix.eclipseplugin.ICEditor;
import com.jalnolix.example.ExamplePlugin;

/** Requests of the plug-in manager control; the licence problem is in LastTest. */
public class ControlRequestTest extends TestBase {
	/**
	 * Request codes fired at the manager control's site.
	 */
	static final int OPEN = 0x3E8, FILE_CHANGED = 0x3E9, CLOSE = 0x3EA, MANAGER = 0x3EF, IS_ACTIVE = 0x3F1, CLOSED_ALL = 0x3F2;

	static OleControlSite manager() {
		return plugin().getControlSite();
	}

	static ICEditor active() {
		return (ICEditor) page().getActiveEditor();
	}

	@Test // the open-or-focus request opens the file in the product editor or activates its editor, not while an editor is being opened
	void openOrFocusRequest() throws Exception {
		String a = wsFile("request-a.jxd", "A").getLocation().toOSString(), b = wsFile("request-b.jxd", "B").getLocation().toOSString();
		// Opening a file that is already open must activate its editor rather than open a second
		// one, which the count of two below confirms.
		fire(manager(), OPEN, a, true);
		ICEditor first = active();
		assertEquals("A", text(first).getText());
		fire(manager(), OPEN, b, true);
		assertEquals("B", text(active()).getText());
		fire(manager(), OPEN, a, true);
		assertSame(first, active());
		assertEquals(2, page().getEditorReferences().length);
		page().closeAllEditors(false);
		// Blocking is reset in finally, so later tests can open files even if the assertion fails.
		plugin().activateOpenFileBlocking(true);
		try {
			fire(manager(), OPEN, a, true);
			assertEquals(0, page().getEditorReferences().length);
		} finally {
			plugin().activateOpenFileBlocking(false);
		}
	}

	@Test // the file names of the open request: a |zip tail, file:///, jalnolix://, a missing file
	void openRequestFileNames() throws Exception {
		Path pack = extFile("pack.pxf", "packed");
		// A path with a "|zip/..." tail opens the packed file itself, whose content is "packed".
		fire(manager(), OPEN, pack + "|zip/inner.xml", true);
		assertEquals("packed", text(active()).getText());
		Path plain = extFile("plain.jxd", "plain");
		fire(manager(), OPEN, "file://" + plain, true);
		assertEquals(plain.toString(), active().getFilePath());
		fire(manager(), OPEN, "jalnolix://host/pseudo.jxd", true);
		assertEquals("jalnolix://host/pseudo.jxd", active().getFilePath());
		Path missing = pack.resolveSibling("missing.jxd");
		// A missing file still opens an editor, but the file is not created.
		fire(manager(), OPEN, missing.toString(), true);
		assertEquals(missing.toString(), active().getFilePath());
		assertFalse(Files.exists(missing));
		int open = page().getEditorReferences().length;
		// When the folder is missing, no editor opens, so the count stays the same.
		fire(manager(), OPEN, pack.resolveSibling("no-folder").resolve("missing.jxd").toString(), true);
		assertEquals(open, page().getEditorReferences().length);
		IFile f = wsFile("found.jxd", "");
		open(f);
		assertSame(active().getEditorInput(), plugin().findMyEditorInput(f.getLocation().toString()));
	}

	@Test // the close, is-active, closed-all, file-changed and manager-control requests answer as their code says
	void controlQueries() throws Exception {
		String a = wsFile("query-a.jxd", "").getLocation().toOSString(), b = wsFile("query-b.jxd", "").getLocation().toOSString();
		// With no editor open, CLOSED_ALL answers true.
		assertTrue(fire(manager(), CLOSED_ALL, new Variant(false))[0].getBoolean());
		assertFalse(fire(manager(), IS_ACTIVE, a, new Variant(true))[1].getBoolean());
		assertFalse(plugin().isAnyProjectEditorOpen());
		// Both documents are opened through the plug-in, and b, opened last, is the active one.
		plugin().openDocument(plugin().createEditorInput(a), ExamplePlugin.EDITOR_ID);
		ICEditor eb = (ICEditor) plugin().openDocument(plugin().createEditorInput(b), ExamplePlugin.EDITOR_ID);
		assertFalse(plugin().isAnyProjectEditorOpen());
		assertTrue(fire(manager(), IS_ACTIVE, b, new Variant(false))[1].getBoolean());
		assertFalse(fire(manager(), IS_ACTIVE, a, new Variant(true))[1].getBoolean());
		assertFalse(fire(manager(), CLOSED_ALL, new Variant(true))[0].getBoolean());
		assertTrue(fire(manager(), FILE_CHANGED, a, new Variant(false))[1].getBoolean());
		// Closing a closes only a, and closing it again still answers true.
		assertTrue(fire(manager(), CLOSE, a, new Variant(false))[1].getBoolean());
		assertNull(plugin().findMyEditor(a));
		assertSame(eb, plugin().findMyEditor(b));
		assertTrue(fire(manager(), CLOSE, a, new Variant(false))[1].getBoolean());
		// The manager request overwrites the passed 7 with 0.
		assertEquals(0, fire(manager(), MANAGER, "Example", new Variant(7))[1].getInt());
	}
}
