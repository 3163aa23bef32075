/*
 * Checks rules that the rest of the library depends on, without driving the editor UI. It reads
 * every public static String of ICMessages and verifies that each one was given its text. It pins
 * how NLS.bind treats quotes, missing arguments and extra arguments. It tests how ICContextSet
 * looks up contexts by name, by id and by a View_ name, and how its subsets behave. It also checks
 * that ICEditorInput and LocalFileEditorInput compare equal across workspace paths, OS locations,
 * letter case and a trailing |zip.
 */
package com.jalnolix.eclipseplugin.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.*;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.part.FileEditorInput;
import org.junit.jupiter.api.Test;
import com.jalnolix.eclipseplugin.*;

/** The rules the library rests on: messages, contexts, editor-input equality. */
public class RulesTest extends TestBase {

	@Test // every message has its text
	void everyMessageHasText() throws Exception {
		for (Field f : ICMessages.class.getFields())
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
				String text = (String) f.get(null);
				// NLS gives a field with no properties entry a text starting "NLS missing
				// message"; the field name becomes the failure message.
				assertFalse(text == null || text.startsWith("NLS missing message"), f.getName());
			}
		assertEquals("The Example plug-in is not available.", NLS.bind(ICMessages.PluginNotAvailable, "Example"));
	}

	@Test // NLS.bind places its arguments, takes quotes, marks missing arguments and drops extra ones
	void nlsBind() {
		assertEquals("Hi", NLS.bind("Hi", ""));
		// Worked example: '' becomes one quote, the bare {0} becomes a.xml, and the quoted '{0}'
		// stays literal, giving "Can't open a.xml {0}".
		assertEquals("Can't open a.xml {0}", NLS.bind("Can''t open {0} '{0}'", "a.xml"));
		assertEquals("b after a", NLS.bind("{1} after {0}", "a", "b"));
		assertEquals("a and <missing argument>", NLS.bind("{0} and {1}", "a"));
		assertEquals("a", NLS.bind("{0}", new Object[] { "a", "b" }));
		assertEquals("it's", NLS.bind("it's", "x"));
		// A placeholder that is not a number throws instead of being left in the text.
		assertThrows(IllegalArgumentException.class, () -> NLS.bind("{x}", "a"));
	}

	@Test // contexts are found by name, id and View_<n>; a name is added once; subsets hold what they were given
	void contextSets() {
		ICContextSet modes = new ICContextSet("Modes");
		assertTrue(modes.AddContext("Text", 1));
		assertTrue(modes.AddContext("Grid", 0x10));
		// A duplicate is found by equals, not identity; it is refused and "Text" keeps id 1, so
		// the names stay at two.
		assertFalse(modes.AddContext(new String("Text"), 3));
		assertEquals(2, modes.GetContextNames().length);
		ICContextSet.ICContext text = modes.GetContext("Text"), grid = modes.GetContext(16);
		assertEquals(1, text.GetID());
		assertSame(grid, modes.GetContext("View_16"));
		// Both spellings resolve to id 16: the View_ prefix ignores case, and the number may be
		// decimal or 0x hex.
		assertSame(grid, modes.GetContext("view_0x10"));
		assertNull(modes.GetContext("Other"));
		assertNull(modes.GetContext(2));
		// A View_ name with a bad number throws rather than returning null.
		assertThrows(NumberFormatException.class, () -> modes.GetContext("View_x"));
		ICContextSet.ICContextSubSet sub = modes.new ICContextSubSet("Text");
		assertTrue(sub.Contains(text));
		assertFalse(sub.Contains(grid));
		// add accepts only names the parent set can resolve, including View_ names.
		assertFalse(sub.add("Other"));
		assertTrue(sub.add("View_16"));
		assertTrue(sub.Contains(grid));
		assertTrue(sub.remove("Text"));
		assertFalse(sub.Contains(text));
		assertFalse(modes.new ICContextSubSet("Other").Contains(text));
		assertTrue(modes.new ICContextSubSet(true).Contains(grid));
		// The true constructor covers only its own set's contexts, so an empty set's subset does
		// not contain grid.
		assertFalse(new ICContextSet("Empty").new ICContextSubSet(true).Contains(grid));
	}

	@Test // editor inputs are equal across their kinds, ignoring case and a |zip tail
	void editorInputEquality() throws Exception {
		IFile f = wsFile("Same.jxd", "");
		ICEditorInput inWorkspace = new ICEditorInput(f.getFullPath()), local = new ICEditorInput(f.getLocation().toOSString());
		assertEquals(inWorkspace, local);
		assertEquals(local, inWorkspace);
		assertEquals(local, new FileEditorInput(f));
		// Equal despite "/TESTS" against "/tests" and "same" against "Same", because case is
		// ignored and the "|zip" tail is dropped before comparing.
		assertEquals(inWorkspace, new ICEditorInput(IPath.fromOSString("/TESTS/same.jxd|zip")));
		assertNotEquals(inWorkspace, new ICEditorInput(IPath.fromOSString("/tests/other.jxd")));
		String path = f.getLocation().toOSString();
		LocalFileEditorInput file = new LocalFileEditorInput(path);
		assertEquals(file, new LocalFileEditorInput(path.toUpperCase() + "|zip"));
		assertNotEquals(file, new LocalFileEditorInput(path + ".other"));
	}
}
