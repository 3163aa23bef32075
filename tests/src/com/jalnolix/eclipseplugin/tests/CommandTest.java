/*
 * Drives the plug-in's command layer against real editors and SWT widgets: menus, toolbars, key
 * bindings, handlers, actions, radio groups, combos, the status line, and the command description
 * the manager reads. Most tests open a workspace file first, because commands act on the control
 * of the active editor. The small helpers here strip workbench wrappers, look up items by the
 * shared PREFIX, flatten a manager into ids and read a command's checked bit. Other steps rely on
 * TestBase helpers such as open, fire, spin and find.
 */
package com.jalnolix.eclipseplugin.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import org.eclipse.core.commands.*;
import org.eclipse.core.resources.*;
import org.eclipse.jface.action.*;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.*;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.*;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.keys.IBindingService;
import org.eclipse.ui.services.IEvaluationService;
import org.junit.jupiter.api.Test;
import com.jalnolix.eclipseplugin.*;
import com.jalnolix.example.ExampleCommandManager;
import java.util.List;
import com.jalnolix.eclipseplugin.ICCommandManager.*;

/** The control's commands in menus, toolbars, keys, handlers and combos. */
public class CommandTest extends TestBase {

	/** The product's command provider (ICCommandProvider is a caller-side class): commands by name. */
	static class Provider extends ICCommandProvider {
		/**
		 * The category id matches the one that command() defines, so commands built there fall
		 * into the same category.
		 */
		Provider() {
			super(plugin(), "tests.category", "tests");
		}

		/**
		 * Left empty: these tests build their own handlers, actions and groups instead of a
		 * prepared list.
		 */
		protected void initCommandsList() {
		}

		public int getCommandId(String name) {
			// Resolves names through the plug-in's shared command manager, so the ids match the
			// ones the control reports.
			return plugin().m_commandManager.getCommandId(name);
		}
	}

	/**
	 * Editor action bars wrap each item in a SubContributionItem, so the real item is taken from
	 * inside it; other items pass through unchanged.
	 */
	static IContributionItem unwrap(IContributionItem i) {
		return i instanceof SubContributionItem s ? s.getInnerItem() : i;
	}

	static IAction action(IContributionManager m, String name) {
		// Items are registered under PREFIX plus the command name, and this cast assumes the found
		// item is an action item.
		return ((ActionContributionItem) unwrap(m.find(PREFIX + name))).getAction();
	}

	static List<String> ids(IContributionManager m) {
		// Gives a compact view of a manager's order: an item with id PREFIX + "ID_VIEW_TEXT"
		// becomes "ID_VIEW_TEXT", and a separator becomes "|".
		List<String> ids = new ArrayList<>();
		for (IContributionItem i : m.getItems())
			ids.add(i.isSeparator() ? "|" : i.getId().replace(PREFIX, ""));
		return ids;
	}

	/** Window > New Editor ("newEditor"; in Eclipse 4.34 Window > Editors > "org.eclipse.ui.window.newEditor"). */
	static IContributionItem newEditor(IMenuManager menu) {
		// Searches depth first: a submenu's result is returned as soon as it is non-null, items
		// with a null id are skipped, and null means nothing matched.
		for (IContributionItem i : menu.getItems()) {
			IContributionItem found = i instanceof IMenuManager m ? newEditor(m) : i.getId() != null && i.getId().endsWith("newEditor") ? i : null;
			if (found != null)
				return found;
		}
		return null;
	}

	static boolean checked(ICEditor e, String name) {
		// Reads one bit of the control's action status: a status of 5 gives 5 & 4 = 4, which is
		// checked, and 3 gives 0, which is not.
		return (e.queryActionStatus(plugin().m_commandManager.getActionId(name)) & 4) != 0;
	}

	static Command command(String id) {
		// Builds a command that is defined enough to be put into an ExecutionEvent or to hold a
		// RadioState.
		ICommandService cs = PlatformUI.getWorkbench().getService(ICommandService.class);
		Category category = cs.getCategory("tests.category");
		// The category has to be defined before a command can be defined in it; defining it again
		// on a later call just redefines it.
		category.define("Tests", null);
		Command c = cs.getCommand(id);
		c.define(id, null, category);
		return c;
	}

	/**
	 * The view commands work only while the editor is the active part, and the Tools menu is
	 * hidden in grid view.
	 */
	@Test // the control's menus and key binding appear for the editor, a chosen command runs on the control, status and view-mode visibility follow
	void controlMenusAndCommands() throws Exception {
		ICEditor e = open(wsFile("menus.jxd", ""));
		IMenuManager bar = e.getEditorSite().getActionBars().getMenuManager();
		IMenuManager document = bar.findMenuUsingPath("Example_MAIN_MENU_1");
		IContributionItem tools = bar.findUsingPath("Example_MAIN_MENU_2");
		ICCommand grid = (ICCommand) action(document, "ID_VIEW_GRID");
		assertEquals("&Grid View", grid.getText());
		assertTrue(tools.isVisible());
		grid.run();
		assertEquals("GridView", e.getCurrentViewMode().GetName());
		assertFalse(tools.isVisible());
		// updateStatus must be called before isChecked, because the action does not read the
		// control's status on its own.
		grid.updateStatus();
		assertTrue(grid.isChecked());
		action(document, "ID_VIEW_TEXT").run();
		assertTrue(tools.isVisible());
		grid.updateStatus();
		assertTrue(grid.isEnabled());
		assertFalse(grid.isChecked());
		page().showView(IPageLayout.ID_PROBLEM_VIEW);
		grid.updateStatus(); // the manager control serves the view commands to no other part
		assertFalse(grid.isEnabled());
		// The Problems view now has focus, so the editor is activated again before the key
		// sequence is looked up.
		IBindingService keys = PlatformUI.getWorkbench().getService(IBindingService.class);
		page().activate(e);
		assertEquals(PREFIX + "ID_TOOLS_STATISTICS", keys.getPerfectMatch(KeySequence.getInstance("CTRL+SHIFT+F5")).getParameterizedCommand().getId());
	}

	/**
	 * The text is changed directly on the control, so undo and redo can only restore it if the
	 * workbench commands reach the control.
	 */
	@Test // Edit > Undo and Redo are retargeted to the control of the active editor; the Edit menu keeps its labels
	void editCommandsRunOnControl() throws Exception {
		ICEditor e = open(wsFile("edit.jxd", "before"));
		text(e).setText("after");
		IHandlerService handlers = e.getSite().getService(IHandlerService.class);
		handlers.executeCommand(IWorkbenchCommandConstants.EDIT_UNDO, null);
		assertEquals("before", text(e).getText());
		handlers.executeCommand(IWorkbenchCommandConstants.EDIT_REDO, null);
		assertEquals("after", text(e).getText());
		// The cast to WorkbenchWindow is there to reach the window's menu bar manager.
		Menu edit = ((MenuManager) ((WorkbenchWindow) e.getSite().getWorkbenchWindow()).getMenuBarManager().findMenuUsingPath("edit")).getMenu();
		// Sending Show fills the menu the same way opening it would, so the labels checked below
		// are the ones a user would see.
		edit.notifyListeners(SWT.Show, new Event());
		// The accelerator text follows a tab, so "Undo\tCtrl+Z" is reduced to "Undo" and must not
		// be empty. The item's data names any failing entry.
		for (MenuItem i : edit.getItems()) // the menu keeps its labels
			assertTrue((i.getStyle() & SWT.SEPARATOR) != 0 || !i.getText().split("\t")[0].isEmpty(), i.getData().toString());
	}

	/**
	 * The toolbar leaves out the helper view's items, and the status line and New Editor follow
	 * whichever part is active.
	 */
	@Test // toolbar (without the view's) and status line for the active editor, Window > New Editor hidden, toolbar status refreshed by the idle thread
	void actionBarsOfActiveEditor() throws Exception {
		ICEditor e = open(wsFile("bars.jxd", ""));
		IActionBars bars = e.getEditorSite().getActionBars();
		IAction wrap = action(bars.getToolBarManager(), "ID_VIEW_WORDWRAP");
		// The zoom commands belong to the helper view, so the editor's toolbar must not contain
		// them.
		assertNull(bars.getToolBarManager().find(PREFIX + "ID_ZOOM_150")); // the helper view's
		assertEquals(ICMessages.WritablePrompt, field(unwrap(bars.getStatusLineManager().find("IC.ReadWriteFlag")), "text"));
		IContributionItem newEditor = newEditor(((WorkbenchWindow) e.getSite().getWorkbenchWindow()).getMenuBarManager().findMenuUsingPath("window"));
		assertFalse(newEditor.isVisible());
		// The action is disabled by hand so that only the idle refresh after the fired event can
		// enable it again.
		wrap.setEnabled(false);
		fire(plugin().getControlSite(), 0x3EB); // OnUpdateCmdUI
		// Waits until the idle thread has re-enabled the action, rather than checking once right
		// after the event.
		spin(wrap::isEnabled);
		IFile ro = wsFile("barsro.jxd", "");
		ResourceAttributes attributes = ro.getResourceAttributes();
		// A second file is made read-only so that opening it has to switch the status-line flag to
		// the read-only prompt.
		attributes.setReadOnly(true);
		ro.setResourceAttributes(attributes);
		try {
			open(ro);
			assertEquals(ICMessages.ReadOnlyPrompt, field(unwrap(bars.getStatusLineManager().find("IC.ReadWriteFlag")), "text"));
		} finally {
			attributes.setReadOnly(false);
			ro.setResourceAttributes(attributes);
		}
		// Once the view is active, the New Editor item that was hidden for the control's editor
		// shows again.
		page().showView(IPageLayout.ID_PROBLEM_VIEW);
		assertTrue(newEditor.isVisible());
	}

	@Test // Jalnolix.ViewMode follows the active editor's view mode
	void viewModeVariableFollowsEditor() throws Exception {
		ICEditor e = open(wsFile("mode.jxd", ""));
		IEvaluationService evaluation = PlatformUI.getWorkbench().getService(IEvaluationService.class);
		// The evaluation variable starts as TextView for a newly opened document and is read
		// without any explicit refresh.
		assertEquals("TextView", evaluation.getCurrentState().getVariable("Jalnolix.ViewMode"));
		e.doAction(plugin().m_commandManager.getActionId("ID_VIEW_GRID"));
		assertEquals("GridView", evaluation.getCurrentState().getVariable("Jalnolix.ViewMode"));
	}

	@Test // handlers and actions run the control's commands and show its status; a radio group switches
	void commandHandlersActionsAndRadioGroup() throws Exception {
		ICEditor e = open(wsFile("handlers.jxd", ""));
		Provider provider = new Provider();
		// The description test shows that 32810 is the command id of ID_VIEW_WORDWRAP, so this
		// handler toggles word wrap.
		ICCommandProvider.JalnolixActiveXCommandHandler wrap = new ICCommandProvider.JalnolixActiveXCommandHandler(provider, 32810);
		// The starting state is read first, so the test works whether word wrap begins on or off.
		boolean was = checked(e, "ID_VIEW_WORDWRAP");
		assertEquals(was, wrap.isChecked());
		assertTrue(wrap.isEnabled());
		// An ExecutionEvent needs a defined Command; the empty parameter map is enough for a plain
		// toggle.
		wrap.execute(new ExecutionEvent(command("tests.wrap"), Map.of(), null, null));
		assertEquals(!was, checked(e, "ID_VIEW_WORDWRAP"));
		// The action is built by name for the same command, so it sees the state the handler just
		// toggled and toggles it back.
		ICCommandProvider.JalnolixActiveXAction action = new ICCommandProvider.JalnolixActiveXAction(provider, "ID_VIEW_WORDWRAP", "Wrap", IAction.AS_CHECK_BOX);
		assertEquals(!was, action.isChecked());
		action.run();
		assertEquals(was, action.isChecked());
		Command zoom = command("tests.zoom");
		// The radio state has to be on the command before the group runs, because the group reads
		// and writes it.
		RadioState state = new RadioState();
		state.setValue("100");
		zoom.addState(RadioState.STATE_ID, state);
		ICCommandProvider.JalnolixActiveXRadioCommandGroup radio = new ICCommandProvider.JalnolixActiveXRadioCommandGroup(provider, "tests.zoom");
		radio.addCommand("100", 32820);
		radio.addCommand("150", 32821);
		// The "150" parameter picks command 32821 from the two registered above, and the state
		// value follows the choice.
		radio.execute(new ExecutionEvent(zoom, Map.of(RadioState.PARAMETER_ID, "150"), null, null));
		assertTrue(checked(e, "ID_ZOOM_150"));
		assertEquals("150", zoom.getState(RadioState.STATE_ID).getValue());
		// Running 32820 on the control directly bypasses the group, and updateElement then syncs
		// the state back to "100".
		e.doAction(32820);
		radio.updateElement(null, null);
		assertEquals("100", zoom.getState(RadioState.STATE_ID).getValue());
	}

	@Test // a dynamic item shows the control's text; the toolbar combo lists and sets the control's values; Undo is retargeted
	void dynamicItemComboAndRetargetedUndo() throws Exception {
		ICEditor e = open(wsFile("combo.jxd", "before"));
		Provider provider = new Provider();
		Shell s = new Shell(shell());
		try {
			Menu menu = new Menu(s);
			// Filling at index -1 into the empty menu makes the control's first recent entry item
			// 0.
			new ICCommandProvider.JalnolixActiveXDynamicCommand(provider, "ID_RECENT_FIRST", "", IAction.AS_PUSH_BUTTON).fill(menu, -1);
			assertEquals("Recent item 1", menu.getItem(0).getText());
			ICCommandProvider.JalnolixActiveXToolbarComboBox box = new ICCommandProvider.JalnolixActiveXToolbarComboBox(provider, 32850, false);
			ToolBarManager toolbar = new ToolBarManager();
			toolbar.add(box);
			toolbar.createControl(s);
			Combo combo = find(s, Combo.class, c -> true);
			// The combo's entries come from the control rather than being fixed in the toolbar
			// item.
			assertEquals(List.of("8", "10", "12", "14"), Arrays.asList(combo.getItems()));
			// For each index, a real selection goes to the control. The combo is then moved to 1
			// locally, so only updateSelection can restore i.
			for (int i : new int[] { 2, 0 }) {
				combo.select(i);
				combo.notifyListeners(SWT.Selection, new Event());
				combo.select(1);
				box.updateSelection(); // reads the control's selection back
				assertEquals(i, combo.getSelectionIndex());
			}
		} finally {
			s.dispose();
		}
		text(e).setText("after");
		// Registration is needed first, so that a global Undo handler exists in the editor's
		// action bars to undo the "after" text.
		provider.RegisterAllRegtargetableCommands(e.getEditorSite().getActionBars(), e.getEditorSite().getActionBars().getMenuManager());
		e.getEditorSite().getActionBars().getGlobalActionHandler(org.eclipse.ui.actions.ActionFactory.UNDO.getId()).run();
		assertEquals("before", text(e).getText());
	}

	@Test // the active-configuration submenu and combo list the control's configurations, show the active one, activate the chosen one
	void activeConfigurationMenuAndCombo() throws Exception {
		// menuAboutToShow fills the submenu from the control's configurations, so it runs before
		// the items are read.
		ICGlobalResourcesActiveConfiguration.SubMenu menu = ICGlobalResourcesActiveConfiguration.createSubMenu(plugin());
		menu.menuAboutToShow(menu);
		List<String> names = new ArrayList<>();
		int active = -1;
		for (IContributionItem i : menu.getItems()) {
			IAction a = ((ActionContributionItem) i).getAction();
			// Keeps the index of the checked entry; it stays -1 if none is checked.
			active = a.isChecked() ? names.size() : active;
			names.add(a.getText());
		}
		assertEquals(List.of("Default", "Debug", "Release"), names);
		Shell s = new Shell(shell());
		try {
			ToolBarManager toolbar = new ToolBarManager();
			ICGlobalResourcesActiveConfiguration.createComboBox(plugin()).contributeToToolBar(toolbar);
			toolbar.createControl(s);
			s.open();
			Combo combo = find(s, Combo.class, c -> true);
			assertEquals(names, Arrays.asList(combo.getItems()));
			assertEquals(active, combo.getSelectionIndex());
			// Picks the next configuration cyclically: active 1 gives 2, and the combo below then
			// moves on to (2 + 1) % 3 = 0.
			int chosen = (active + 1) % 3;
			((ActionContributionItem) menu.getItems()[chosen]).getAction().run();
			assertEquals(chosen, combo.getSelectionIndex());
			chosen = (chosen + 1) % 3;
			combo.select(chosen);
			combo.notifyListeners(SWT.Selection, new Event());
			// The menu is refilled so that its check marks reflect the choice just made through
			// the combo.
			menu.menuAboutToShow(menu);
			assertTrue(((ActionContributionItem) menu.getItems()[chosen]).getAction().isChecked());
		} finally {
			s.dispose();
		}
	}

	@Test // the status line shows the read-only flag and cursor position; a toolbar combo fills and selects its first entry, also in a composite
	void statusLineAndToolbarCombo() {
		Shell s = new Shell(shell());
		try {
			StatusLineManager status = new StatusLineManager();
			status.createControl(s);
			ICStatusLineProvider provider = new ICStatusLineProvider();
			provider.contributeToStatusLine(status);
			// Updating the status line creates the labels that the provider's values are written
			// into.
			status.update(true);
			provider.updateReadWriteFlag(true);
			provider.updateStatusFilePos(3, 7);
			assertNotNull(find(s, CLabel.class, l -> ICMessages.ReadOnlyPrompt.equals(l.getText())));
			// A position of 3 and 7 is shown as "Ln 3, Col 7".
			assertNotNull(find(s, CLabel.class, l -> "Ln 3, Col 7".equals(l.getText())));
			// A null flag hides the read-only item instead of showing either prompt.
			provider.updateReadWriteFlag(null);
			assertFalse(status.find("IC.ReadWriteFlag").isVisible());
			ICToolBarComboBox box = new ICToolBarComboBox() {
				// The override supplies the entries, and the test then expects the first one to be
				// selected once the control is created.
				protected void fillComboBoxWithDefaultTexts() {
					combo.setItems("first", "second");
				}
			};
			ToolBarManager toolbar = new ToolBarManager();
			toolbar.add(box);
			toolbar.createControl(s);
			Combo combo = find(s, Combo.class, c -> true);
			assertEquals("first", combo.getText());
			box.setEnabled(false);
			assertFalse(combo.getEnabled());
			Composite composite = new Composite(s, SWT.NONE);
			// Filling into a plain composite must also create a Combo as its first child.
			new ICToolBarComboBox().fill(composite);
			assertInstanceOf(Combo.class, composite.getChildren()[0]);
		} finally {
			s.dispose();
		}
	}

	@Test // the description is read into commands by id and name, menus with separators and submenus, and the toolbars after the two skipped entries; unknown ids are left out
	void commandDescriptionIsRead() throws Exception {
		ICCommandManager cm = plugin().m_commandManager;
		// Looking up a command by name and by id returns the same instance, so 32801 is
		// ID_VIEW_TEXT.
		assertSame(cm.getCommand("ID_VIEW_TEXT"), cm.getCommand(32801));
		assertEquals("Text view", cm.getCommand("ID_VIEW_TEXT").getToolTipText());
		assertEquals(-1, cm.getActionId("ID_UNKNOWN"));
		// Both an unknown name and an unknown id are refused with false rather than an exception.
		assertFalse(plugin().doAction("ID_UNKNOWN"));
		assertFalse(plugin().doAction(4711));
		List<String> menus = new ArrayList<>();
		for (Object m : cm.getAllMenus())
			menus.add(((ICCommandGroup) m).getFullName());
		assertEquals(List.of("Document", "Tools"), menus);
		assertEquals("Document:Zoom", cm.findSubMenuByCommand("ID_ZOOM_150").getFullName());
		MenuManager main = new MenuManager();
		cm.getCommandGroup("MAIN_MENU_1").contributeToMenu(main, null);
		// The expected order shows where the separators fall and the submenu with id
		// Example_MAIN_MENU_1_1 in the middle.
		assertEquals(List.of("ID_VIEW_TEXT", "ID_VIEW_GRID", "|", "ID_VIEW_WORDWRAP", "Example_MAIN_MENU_1_1", "|", "ID_FILE_PRINT", "ID_FILE_REVERT"),
				ids(main.findMenuUsingPath("Example_MAIN_MENU_1")));
		List<String> toolbars = new ArrayList<>();
		for (Object t : cm.getAllToolbars())
			toolbars.add(((ICCommandGroup) t).getGroupId());
		assertEquals(List.of("DocumentToolbar", "ZoomToolbar"), toolbars);
		ToolBarManager toolbar = new ToolBarManager();
		cm.getToolbar("DocumentToolbar").contributeToToolBar(toolbar);
		// The toolbar starts with a separator and, unlike the menu, contains no submenu or revert
		// command.
		assertEquals(List.of("|", "ID_VIEW_TEXT", "ID_VIEW_GRID", "ID_VIEW_WORDWRAP", "ID_FILE_PRINT"), ids(toolbar));
		ICCommandGroup unknown = cm.new ICCommandGroup("tests.unknown", "Tests unknown");
		// An id the description does not contain is dropped, while a known id with a null name is
		// still added under its own name.
		unknown.addCommand(4711, "Unknown");
		unknown.addCommand(32810, null);
		MenuManager m = new MenuManager();
		unknown.contributeElementsToMenu(m);
		assertEquals(List.of("ID_VIEW_WORDWRAP"), ids(m));
	}

	@Test // drop-down groups (with ICActionProxy items), replacing by id, submenus, dynamic groups and retarget commands
	void dropDownDynamicAndRetargetCommands() throws Exception {
		ICEditor e = open(wsFile("groups.jxd", ""));
		ICCommandManager cm = plugin().m_commandManager;
		ToolBarManager toolbar = new ToolBarManager();
		ICDropDownCommandGroup empty = cm.new ICDropDownCommandGroup("tests.empty", "Tests empty");
		// An empty group is logged, not thrown, and contributes nothing.
		empty.contributeToToolBar(toolbar); // logged, not thrown
		assertNull(toolbar.find("tests.empty"));
		// Running a drop-down action with no commands must not throw.
		empty.new ICDropDownAction(null, null, false).run();
		ICDropDownCommandGroup zoom = cm.new ICDropDownCommandGroup("tests.zoom", "Tests zoom");
		zoom.addCommand("ID_ZOOM_150", false);
		zoom.addCommand("ID_ZOOM_200", false);
		zoom.contributeToToolBar(toolbar);
		IAction drop = ((ActionContributionItem) toolbar.find("tests.zoom")).getAction();
		drop.run(); // the first command
		assertTrue(checked(e, "ID_ZOOM_150"));
		// Changing the behaviour only affects newly created items, so the toolbar is cleared and
		// filled again.
		zoom.setBehavesLikeItemComboBox(true); // now the button repeats the item last chosen, which it shows
		toolbar.removeAll();
		zoom.contributeToToolBar(toolbar);
		drop = ((ActionContributionItem) toolbar.find("tests.zoom")).getAction();
		// Asking the menu creator for its menu builds the drop-down items, with ID_ZOOM_200
		// second.
		Menu parent = new Menu(shell()), menu = ((IMenuCreator) drop.getMenuCreator()).getMenu(parent);
		assertEquals("Zoom 200%", menu.getItem(1).getText());
		menu.getItem(1).notifyListeners(SWT.Selection, new Event());
		assertTrue(checked(e, "ID_ZOOM_200"));
		assertEquals("Zoom 200%", drop.getToolTipText());
		// Even after the control is switched to 32820 directly, the button repeats the item last
		// chosen, which is 200.
		e.doAction(32820);
		drop.run();
		assertTrue(checked(e, "ID_ZOOM_200"));
		menu.dispose();
		parent.dispose();

		ICCommandGroup group = cm.new ICCommandGroup("tests.replace", "Tests replace");
		group.add(cm.getCommand("ID_VIEW_TEXT"));
		// The replacement has the same name and id, so replace swaps it in, and the menu then
		// holds the new instance.
		ICCommand replacement = cm.new ICCommand("ID_VIEW_TEXT", "Replacement", 32801);
		group.replace(replacement);
		MenuManager m = new MenuManager();
		group.contributeElementsToMenu(m);
		assertSame(replacement, ((ActionContributionItem) m.getItems()[0]).getAction());
		// Filling twice checks that items do not pile up: three items each time.
		for (int i = 0; i < 2; i++) { // the group's command, a separator, the additional one, each time
			Menu sub = new Menu(shell());
			group.contributeToSubMenu(sub, new ICCommand[] { cm.getCommand("ID_ZOOM_100") });
			assertEquals(3, sub.getItemCount());
			sub.dispose();
		}

		ICCommand recent = cm.new ICCommand("ID_RECENT_FIRST", "", 32840);
		recent.setIsDynamicCommandGroup(true);
		MenuManager dynamic = new MenuManager();
		recent.contributeToMenu(dynamic, null);
		// Updating twice must replace the dynamic entries rather than add more, so exactly three
		// remain.
		recent.updateStatus();
		recent.updateStatus();
		List<String> texts = new ArrayList<>();
		for (IContributionItem i : dynamic.getItems())
			texts.add(((ActionContributionItem) i).getAction().getText());
		assertEquals(List.of("Recent item 1", "Recent item 2", "Recent item 3"), texts);
		// ID_VIEW_WORDWRAP gives no dynamic entries, so the item shows the placeholder text.
		ICCommand none = cm.new ICCommand("ID_VIEW_WORDWRAP", "", 32810);
		none.setIsDynamicCommandGroup(true);
		none.contributeToMenu(new MenuManager(), null);
		none.updateStatus();
		assertEquals(ICMessages.EmptyDynamicCommandGroup, none.getText());

		// an insertion point that names its submenu ("tools") and ends in "ID_"
		ICCommandManager own = new ExampleCommandManager(plugin());
		// The empty string and "toolsID_" make up the insertion point, which a GroupMarker inside
		// the tools submenu below must match.
		ICCommandManager.ICRetargetCommand statistics = own.new ICRetargetCommand("ID_TOOLS_STATISTICS", "Statistics", 32830, "", "toolsID_");
		MenuManager main = new MenuManager(), tools = new MenuManager("Tools", "tools");
		main.add(new GroupMarker("additions"));
		main.add(tools);
		tools.add(new GroupMarker("toolsID_"));
		// The update must place the command inside the tools submenu, not at the top of main.
		statistics.update(main, true);
		assertNotNull(tools.find(statistics.getId()));
	}
}
