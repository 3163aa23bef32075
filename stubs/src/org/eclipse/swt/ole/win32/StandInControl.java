/*
 * Stands in for the product's ActiveX controls behind the stand-in OleControlSite: the plug-in
 * manager, the document and the helper-window control (kinds in controls.txt). The product's
 * command set (descriptions, command kinds, configurations) is read from commands.txt; its state
 * is one for all controls, as the controls share one application.
 */
package org.eclipse.swt.ole.win32;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.COMObject;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.win32.MSG;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

final class StandInControl {
	/** An entry of a description list: a command, menu entry or toolbar; children is its nested list. */
	static final class Node {
		int id, indent;
		String label = "", kind = "", tooltip = "", accelerator = "";
		boolean separator;
		final List<Node> children = new ArrayList<>();
	}

	static final Map<String, String> KINDS = new HashMap<>();
	static final List<Node> COMMANDS = new ArrayList<>(), TOOLBARS = new ArrayList<>();
	static final Node MENU = new Node();
	static final List<String> CONFIGS = new ArrayList<>();
	static final Set<Integer> CHECKED = new HashSet<>();
	static final Map<Integer, Integer> COMBO_NEXT = new HashMap<>();
	static final Map<Integer, String> COMBO_SELECTION = new HashMap<>();
	static int firstConfigId, lastConfigId, activeConfig;
	static OleControlSite manager;
	static boolean keyFilterFirst;

	static {
		for (String line : lines("controls.txt")) {
			String[] f = line.strip().split("\\|");
			KINDS.put(f[0], f[1]);
		}
		Set<String> radioGroups = new HashSet<>();
		Deque<Node> open = new ArrayDeque<>();
		for (String line : lines("commands.txt")) {
			String[] f = line.strip().split("\\|", -1);
			Node n = new Node();
			n.indent = line.length() - line.stripLeading().length();
			while (!open.isEmpty() && open.peek().indent >= n.indent)
				open.pop();
			if (f[0].equals("command")) {
				n.id = Integer.decode(f[1]);
				n.label = f[2];
				n.kind = f[3];
				n.tooltip = f[4];
				n.accelerator = f[5];
				COMMANDS.add(n);
				if (n.kind.equals("config")) {
					firstConfigId = firstConfigId == 0 ? n.id : firstConfigId;
					lastConfigId = n.id;
				}
				if (n.kind.startsWith("radio:") && radioGroups.add(n.kind))
					CHECKED.add(n.id);
				if (n.kind.startsWith("combo:"))
					COMBO_SELECTION.put(n.id, values(n)[0]);
				continue;
			}
			if (f[0].equals("config")) {
				CONFIGS.add(f[1]);
				continue;
			}
			n.separator = f[0].equals("separator");
			if (f[0].equals("item") || f[0].equals("button"))
				n.id = Integer.decode(f[1]);
			if (f[0].equals("item") || f[0].equals("menu") || f[0].equals("toolbar"))
				n.label = f[f[0].equals("item") ? 2 : 1];
			if (f[0].equals("toolbar"))
				n.tooltip = f[2];
			(!open.isEmpty() ? open.peek().children : f[0].equals("toolbar") ? TOOLBARS : MENU.children).add(n);
			if (f[0].equals("menu") || f[0].equals("toolbar"))
				open.push(n);
		}
	}

	private static List<String> lines(String name) {
		try (InputStream in = StandInControl.class.getResourceAsStream("/" + name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).lines()
					.filter(l -> !l.isBlank() && !l.strip().startsWith("#")).toList();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static String[] values(Node command) {
		return command.kind.substring(command.kind.indexOf(':') + 1).split(";");
	}

	/** The command of an id: its own, a dynamic group's item, or the configuration range. */
	private static Node command(int id) {
		for (Node c : COMMANDS)
			if (c.id == id || c.kind.startsWith("dynamic:") && id > c.id && id < c.id + values(c).length
					|| c.kind.equals("config") && id > firstConfigId && id < lastConfigId)
				return c;
		return null;
	}

	/** The text of the item at id in a dynamic group, the configuration range or a combo (the next value). */
	private static String item(int id) {
		Node c = command(id);
		if (c == null)
			return null;
		if (c.kind.equals("config"))
			return id - firstConfigId < CONFIGS.size() ? CONFIGS.get(id - firstConfigId) : null;
		if (c.kind.startsWith("dynamic:"))
			return values(c)[id - c.id];
		if (c.kind.startsWith("combo:")) {
			int next = COMBO_NEXT.merge(id, 1, Integer::sum) - 1;
			if (next < values(c).length)
				return values(c)[next];
			COMBO_NEXT.remove(id);
		}
		return null;
	}

	static Variant getProperty(Object target, int id, Variant[] args) {
		if (target instanceof List<?> list)
			return id == 1 ? new Variant(list.size()) : new Variant(new OleAutomation(list.get(args[0].getInt())));
		if (target instanceof Node n)
			return switch (id) {
			case 1 -> new Variant(n.id);
			case 2 -> new Variant(n.label);
			case 3 -> new Variant(n.separator);
			case 4 -> new Variant(new OleAutomation(n.children));
			case 5 -> new Variant(n.tooltip);
			case 7 -> new Variant(n.accelerator);
			default -> null;
			};
		StandInControl control = (StandInControl) target;
		if (control.kind.equals("document") && id == 1009) {
			String name = new File(control.path).getName();
			return new Variant(name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
		}
		if (control.kind.equals("document") && (id == 1010 || id == 1011)) // the selection's start and end
			return new Variant(id == 1010 ? control.text.getSelection().x : control.text.getSelection().y);
		if (!control.kind.equals("manager"))
			return null;
		return switch (id) {
		case 0x4 -> new Variant(new OleAutomation(control));
		case 0x3EB -> new Variant(new OleAutomation(MENU));
		case 0x3EC -> new Variant(new OleAutomation(COMMANDS));
		case 0x3ED -> new Variant(new OleAutomation(TOOLBARS));
		case 1010 -> new Variant(CONFIGS.size());
		case 1012 -> new Variant(CONFIGS.get(activeConfig));
		default -> null;
		};
	}

	/** Tells the plug-in that command states changed (OnUpdateCmdUI). */
	private static void changed() {
		if (manager != null && !manager.isDisposed())
			manager.fireEvent(0x3EB);
	}

	final OleControlSite site;
	final String kind;
	private Text text;
	private String path = "", viewMode = "", last = "", helpFile;
	private boolean openAsNew, modified, quiet;
	private final Deque<String> undo = new ArrayDeque<>(), redo = new ArrayDeque<>();

	StandInControl(OleControlSite site, String kind) {
		this.site = site;
		this.kind = kind;
		if (kind.equals("manager"))
			manager = site;
		if (kind.equals("document")) {
			text = new Text(site, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
			text.setData(this);
			text.addListener(SWT.Modify, e -> typed());
			takeCtrlS(site.getDisplay());
		}
	}

	boolean setProperty(int id, Variant value) {
		if (kind.equals("manager") && id == 0x3E8)
			return true;
		if (kind.equals("manager") && id == 1012 && CONFIGS.contains(value.getString())) {
			activeConfig = CONFIGS.indexOf(value.getString());
			changed();
			return true;
		}
		if (kind.equals("helper") && id == 1000) {
			// a control posts its answer: the view adds its listener after setting the property
			Variant name = new Variant("Helper Window " + value.getInt());
			site.getDisplay().asyncExec(() -> {
				if (!site.isDisposed())
					site.fireEvent(1000, name);
			});
			return true;
		}
		return false;
	}

	Variant invoke(int id, Variant[] args) {
		if (kind.equals("document")) {
			switch (id) {
			case 1008:
				openAsNew = args[0].getBoolean();
				return new Variant();
			case 1001:
				return new Variant(open(args[0].getString()));
			case 1003:
				return new Variant(save(path));
			case 1004:
				return new Variant(save(args[0].getString()));
			case 1010: // select from start to end
				text.setSelection(args[0].getInt(), args[1].getInt());
				return new Variant(true);
			}
		}
		if (kind.equals("manager")) {
			switch (id) {
			case 1008:
				String item = item(args[0].getInt());
				args[1].value = item == null ? "" : item;
				args[2].value = item != null;
				return new Variant();
			case 1011:
				args[1].value = CONFIGS.get(args[0].getInt());
				return new Variant();
			case 1013:
				COMBO_SELECTION.put(args[0].getInt(), args[1].getString());
				return new Variant();
			case 1014:
				args[1].value = COMBO_SELECTION.getOrDefault(args[0].getInt(), "");
				return new Variant();
			case 0x3EF:
				String name = args[0].getString().substring(args[0].getString().lastIndexOf('.') + 1);
				args[1].value = "";
				for (Node c : COMMANDS)
					if (c.label.equals(name))
						args[1].value = c.kind.startsWith("dynamic:") ? values(c)[0] : c.tooltip;
				return new Variant();
			case 0x09: // the manager shows the help file: it holds the one it was last asked for
				helpFile = args[0].getString();
			case 0x3EA:
				return new Variant(new File(args[0].getString()).isFile());
			}
		}
		return null;
	}

	int exec(int id) {
		Node c = command(id);
		if (c == null)
			return 0x80040100; // OLECMDERR_E_NOTSUPPORTED
		if (c.kind.equals("toggle")) {
			if (!CHECKED.remove(id))
				CHECKED.add(id);
			changed();
		} else if (c.kind.startsWith("radio:")) {
			for (Node other : COMMANDS)
				if (other.kind.equals(c.kind))
					CHECKED.remove(other.id);
			CHECKED.add(id);
			changed();
		} else if (c.kind.equals("config") && id - firstConfigId < CONFIGS.size()) {
			activeConfig = id - firstConfigId;
			changed();
		} else if (text != null && c.kind.startsWith("view:")) {
			viewMode = c.kind.substring(5);
			site.fireEvent(1004, new Variant(viewMode));
		} else if (text != null && c.kind.equals("revert")) {
			open(path);
		} else if (text != null && c.kind.startsWith("edit:")) {
			switch (c.kind.substring(5)) {
			case "cut" -> text.cut();
			case "copy" -> text.copy();
			case "paste" -> text.paste();
			case "clear" -> text.insert("");
			case "selectall" -> text.selectAll();
			case "undo" -> step(undo, redo);
			case "redo" -> step(redo, undo);
			}
		}
		return COM.S_OK;
	}

	int queryStatus(int id) {
		Node c = command(id);
		if (c == null)
			return 0;
		if (text == null && (c.kind.startsWith("edit:") || c.kind.startsWith("view:") || c.kind.equals("revert")))
			return 1;
		boolean checked = CHECKED.contains(id) || c.kind.equals("view:" + viewMode)
				|| c.kind.equals("config") && id - firstConfigId == activeConfig;
		return 1 | 2 | (checked ? 4 : 0);
	}

	// ---- the document control

	/** Opens the file (a new one starts empty); the view mode starts at the first view command. */
	private boolean open(String file) {
		String content = "";
		try {
			if (!openAsNew)
				content = Files.readString(Path.of(file));
		} catch (IOException | RuntimeException e) {
			return false;
		}
		path = file;
		set(content);
		undo.clear();
		redo.clear();
		setModified(false);
		viewMode = COMMANDS.stream().filter(c -> c.kind.startsWith("view:")).findFirst().map(c -> c.kind.substring(5)).orElse("");
		site.fireEvent(1004, new Variant(viewMode));
		return true;
	}

	private boolean save(String file) {
		try {
			Files.writeString(Path.of(file), text.getText());
		} catch (IOException | RuntimeException e) {
			return false;
		}
		path = file;
		openAsNew = false;
		modified = false;
		site.fireEvent(1002, new Variant(false));
		return true;
	}

	private void set(String content) {
		quiet = true;
		text.setText(content);
		quiet = false;
		last = content;
	}

	private void typed() {
		if (quiet)
			return;
		undo.push(last);
		redo.clear();
		last = text.getText();
		setModified(true);
	}

	private void step(Deque<String> from, Deque<String> to) {
		if (from.isEmpty())
			return;
		to.push(last);
		set(from.pop());
		setModified(true);
	}

	private void setModified(boolean value) {
		if (modified != value) {
			modified = value;
			site.fireEvent(1002, new Variant(value));
		}
	}

	/**
	 * Hands Ctrl+S to the container as an OLE control does: QueryInterface on the site for
	 * IOleControlSite, then its TranslateAccelerator slot with a MSG holding 'S' and KEYMOD_CONTROL.
	 */
	private void ctrlSToSite() {
		long riid = OS.GlobalAlloc(0, GUID.sizeof), ppv = OS.GlobalAlloc(0, 8), pMsg = OS.GlobalAlloc(0, MSG.sizeof);
		MSG msg = new MSG();
		msg.wParam = 'S';
		OS.memory.put(riid, COM.IIDIOleControlSite);
		OS.memory.put(pMsg, msg);
		if (site.QueryInterface((int) riid, (int) ppv) == COM.S_OK) {
			((COMObject) OS.memory.get(OS.memory.get(ppv))).method7(new int[] { (int) pMsg, 2 });
			site.Release();
		}
		OS.memory.keySet().removeAll(List.of(riid, ppv, pMsg));
	}

	/**
	 * A native control gets its keys before the workbench does; here the workbench's key filter
	 * would take Ctrl+S first, so a filter of the document controls is put ahead of the display's
	 * other key filters (once) and takes Ctrl+S in a document's text area.
	 */
	private static void takeCtrlS(Display display) {
		if (keyFilterFirst)
			return;
		keyFilterFirst = true;
		Listener[] others = {};
		try {
			Field field = Display.class.getDeclaredField("filterTable");
			field.setAccessible(true);
			Object table = field.get(display);
			if (table != null) {
				Method getListeners = table.getClass().getMethod("getListeners", int.class);
				getListeners.setAccessible(true);
				others = (Listener[]) getListeners.invoke(table, SWT.KeyDown);
			}
		} catch (ReflectiveOperationException e) {
		}
		for (Listener other : others)
			display.removeFilter(SWT.KeyDown, other);
		display.addFilter(SWT.KeyDown, e -> {
			if (e.widget.getData() instanceof StandInControl control && (e.stateMask & SWT.MODIFIER_MASK) == SWT.CTRL
					&& e.keyCode == 's') {
				e.doit = false;
				e.type = SWT.None;
				control.ctrlSToSite();
			}
		});
		for (Listener other : others)
			display.addFilter(SWT.KeyDown, other);
	}
}
