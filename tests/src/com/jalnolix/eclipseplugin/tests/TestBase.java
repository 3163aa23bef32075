package com.jalnolix.eclipseplugin.tests;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.lang.reflect.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.function.*;
import org.eclipse.core.filesystem.*;
import org.eclipse.core.resources.*;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.ole.win32.*;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.*;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import com.jalnolix.eclipseplugin.ICEditor;
import com.jalnolix.example.ExamplePlugin;

/**
 * Shared helpers: the example's plug-in and page, workspace and outside files, the control sites
 * of the product's parts, events fired as the control fires them, and answers to modal dialogs.
 */
abstract class TestBase {
	static final String PREFIX = "com.jalnolix.Example.action.";

	@AfterEach
	void closeEditors() {
		page().closeAllEditors(false);
	}

	static ExamplePlugin plugin() {
		return ExamplePlugin.getDefault();
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	static Shell shell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	/** A file of the project "tests" in the workspace with the given content. */
	static IFile wsFile(String name, String content) throws Exception {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("tests");
		if (!p.exists())
			p.create(null);
		p.open(null);
		IFile f = p.getFile(name);
		if (f.exists())
			f.delete(true, null);
		f.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, null);
		return f;
	}

	/** A file outside the workspace (beside it, in the test's work folder), in a folder of its own. */
	static Path extFile(String name, String content) throws Exception {
		Path outside = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath().resolveSibling("outside");
		return Files.writeString(Files.createTempDirectory(Files.createDirectories(outside), "jx").resolve(name), content);
	}

	static IFileStore store(Path p) {
		return EFS.getLocalFileSystem().getStore(p.toUri());
	}

	static String contents(IFile f) throws Exception {
		return Files.readString(f.getLocation().toFile().toPath());
	}

	static ICEditor open(IFile f) throws Exception {
		return (ICEditor) IDE.openEditor(page(), f);
	}

	static IEditorPart open(IEditorInput input) throws Exception {
		return page().openEditor(input, ExamplePlugin.EDITOR_ID);
	}

	static Object field(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (ReflectiveOperationException e) {
			}
		throw new IllegalArgumentException(name);
	}

	static OleControlSite site(Object part) {
		return (OleControlSite) field(part, "m_controlSite");
	}

	/** The stand-in document control's text area. */
	static Text text(ICEditor e) {
		return (Text) site(e).getChildren()[0];
	}

	/** Fires a control event; Strings, Booleans and Integers become Variants. */
	static Variant[] fire(OleControlSite site, int id, Object... args) {
		Variant[] v = new Variant[args.length];
		for (int i = 0; i < args.length; i++)
			v[i] = args[i] instanceof Variant a ? a : args[i] instanceof String s ? new Variant(s)
					: args[i] instanceof Boolean b ? new Variant(b) : new Variant((Integer) args[i]);
		return site.fireEvent(id, v);
	}

	static void spin(BooleanSupplier done) throws Exception {
		Display d = Display.getCurrent();
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean();) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			if (!d.readAndDispatch())
				Thread.sleep(10);
		}
	}

	/** Runs the event loop for a while, e.g. to let an unexpected dialog show up. */
	static void idle(int ms) throws Exception {
		Display d = Display.getCurrent();
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;)
			if (!d.readAndDispatch())
				Thread.sleep(10);
	}

	/**
	 * While open, answers each JFace window (by its shell) and each modal SWT MessageBox of the given
	 * kind once, from a timer that also runs inside a dialog's event loop. A MessageBox is GTK's own
	 * dialog: it is answered by hiding it, which ends its loop.
	 */
	static AutoCloseable answer(Class<?> kind, Consumer<Object> act) {
		Display d = Display.getCurrent();
		Set<Object> done = Collections.newSetFromMap(new IdentityHashMap<>());
		Runnable poll = new Runnable() {
			public void run() {
				try {
					for (Shell s : d.getShells())
						if (kind.isInstance(s.getData()) && s.isVisible() && done.add(s.getData()))
							act.accept(s.getData());
					Method m = Display.class.getDeclaredMethod("getModalDialog");
					m.setAccessible(true);
					Object box = m.invoke(d);
					if (kind.isInstance(box) && done.add(box)) {
						act.accept(box);
						Class<?> gtk = Display.class.getClassLoader().loadClass("org.eclipse.swt.internal.gtk.GTK");
						gtk.getMethod("gtk_widget_hide", long.class).invoke(null, field(box, "handle"));
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				d.timerExec(50, this);
			}
		};
		d.timerExec(50, poll);
		return () -> d.timerExec(-1, poll);
	}

	/**
	 * GTK's file dialog is not SWT's: it is answered by typing a name into it with xdotool once it
	 * shows (a new top window); until it is closed, Escape is typed now and then so that a test
	 * cannot hang. The dialog starts in the folder of the file at hand; a name typed there that
	 * begins like no other keeps GTK's completion out of the way.
	 */
	static AutoCloseable typeIntoFileDialog(String selectKey, String path) throws Exception {
		java.util.concurrent.atomic.AtomicBoolean closed = new java.util.concurrent.atomic.AtomicBoolean();
		String before = windows();
		Thread t = new Thread(() -> {
			try {
				for (int i = 0; i < 50 && before.equals(windows()); i++)
					Thread.sleep(200);
				for (String[] keys : new String[][] { { "key", selectKey }, { "type", "--delay", "20", path }, { "key", "Return" } }) {
					Thread.sleep(500);
					xdotool(keys);
				}
				for (int i = 0; !closed.get(); i++)
					if (i % 10 == 9)
						xdotool("key", "Escape");
					else
						Thread.sleep(500);
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		return () -> closed.set(true);
	}

	static String windows() throws Exception {
		return xdotool("search", "--onlyvisible", "--maxdepth", "1", "--name", "");
	}

	static String xdotool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = "xdotool";
		System.arraycopy(args, 0, command, 1, args.length);
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		return new String(p.getInputStream().readAllBytes()).strip();
	}

	static String message(Object box) {
		return ((MessageBox) box).getMessage();
	}

	/** Presses the dialog button of the given id (JFace keeps the id in the button's data). */
	static void press(Object window, int id) {
		Button b = find(((Window) window).getShell(), Button.class, c -> Integer.valueOf(id).equals(c.getData()));
		b.notifyListeners(SWT.Selection, new Event());
	}

	static <T extends Control> T find(Control root, Class<T> kind, Predicate<T> match) {
		if (kind.isInstance(root) && match.test(kind.cast(root)))
			return kind.cast(root);
		if (root instanceof Composite c)
			for (Control child : c.getChildren()) {
				T t = find(child, kind, match);
				if (t != null)
					return t;
			}
		return null;
	}

	static boolean shows(Object window, String text) {
		return find(((Window) window).getShell(), Label.class, l -> text.equals(l.getText())) != null;
	}
}
