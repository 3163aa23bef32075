package com.jalnolix.eclipseplugin;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.EditorActionBarContributor;

/**
 * Brings the command manager's menus, toolbars and edit commands and the status line items to the
 * workbench for the product's editors. Eclipse creates the contributor with a no-arg constructor,
 * so a product names a subclass as its editor's contributorClass that hands in its plug-in.
 */
public class ICActionBarContributor extends EditorActionBarContributor
{
	protected ICPlugin m_plugin;
	private ICEditor m_activeEditor = null;
	private ICStatusLineProvider m_statusLineProvider = new ICStatusLineProvider();
	// a view's tool bar is contributed to once, by whichever contributor comes first
	private static Set<ICPlaceholder> m_viewsWithToolBar = Collections.newSetFromMap(new WeakHashMap<ICPlaceholder, Boolean>());

	public ICActionBarContributor(ICPlugin i_plugin)
	{
		m_plugin = i_plugin;
		// The command manager serves one contributor; a second one (another workbench window)
		// takes over and is reported.
		if (m_plugin.m_commandManager.m_contr != null)
			ICPlugin.ERROR(ICMessages.ActionBarContributorSingletonError);
		m_plugin.m_commandManager.m_contr = this;
	}

	/**
	 * Prefix of the contribution ids of the command groups.
	 */
	public String CB_GetIDPrefix()
	{
		return "";
	}

	public ICEditor getActiveEditor()
	{
		return m_activeEditor;
	}

	public void contributeToMenu(IMenuManager i_menuManager)
	{
		for (Object menu : m_plugin.m_commandManager.getAllMenus())
			((ICCommandManager.ICCommandGroup) menu).contributeToMenu(i_menuManager, IWorkbenchActionConstants.MB_ADDITIONS);

		m_plugin.m_commandManager.getRetargetEditCommandGroup().linkToRetargetActions(getActionBars());
	}

	public void contributeToToolBar(IToolBarManager i_toolBarManager)
	{
		// toolbars of product views go to the views' own tool bars
		for (Object toolbar : m_plugin.m_commandManager.getAllToolbars())
			if (!((ICCommandManager.ICCommandGroup) toolbar).doesBelongToViewBar(null))
				((ICCommandManager.ICCommandGroup) toolbar).contributeToToolBar(i_toolBarManager);
	}

	public void contributeToStatusLine(IStatusLineManager i_statusLineManager)
	{
		m_statusLineProvider.contributeToStatusLine(i_statusLineManager);
	}

	public void contributeToViewToolBar(ICPlaceholder i_view)
	{
		if (!m_viewsWithToolBar.add(i_view))
			return;
		IToolBarManager toolBarManager = i_view.getViewSite().getActionBars().getToolBarManager();
		for (Object toolbar : m_plugin.m_commandManager.getAllToolbars())
			if (((ICCommandManager.ICCommandGroup) toolbar).doesBelongToViewBar(i_view.getViewSite().getId()))
				((ICCommandManager.ICCommandGroup) toolbar).contributeToToolBar(toolBarManager);
		toolBarManager.update(true);
	}

	public void setActiveEditor(IEditorPart i_targetEditor)
	{
		m_activeEditor = (ICEditor) i_targetEditor;
		m_plugin.m_commandManager.m_contr = this;
		m_plugin.m_actionBarContributor = this;
		// product views whose controls were created while the plug-in had no contributor get
		// their tool bars now
		for (IViewReference reference : getPage().getViewReferences())
		{
			IWorkbenchPart view = reference.getPart(false);
			if (view instanceof ICPlaceholder && ((ICPlaceholder) view).getMyPlugin() == m_plugin
					&& ((ICPlaceholder) view).m_controlSite != null)
				contributeToViewToolBar((ICPlaceholder) view);
		}
		update();
	}

	public void unsetActiveEditor(ICEditor i_editor)
	{
		if (m_activeEditor == i_editor)
			m_activeEditor = null;
	}

	/**
	 * Shows the menu and toolbar groups of the active editor's view mode and refreshes their
	 * status, the read-only flag and the view-mode variable.
	 */
	public void update()
	{
		if (m_activeEditor == null)
			return;

		ICContextSet.ICContext viewMode = m_activeEditor.getCurrentViewMode();
		try
		{
			for (Object menu : m_plugin.m_commandManager.getAllMenus())
			{
				((ICCommandManager.ICCommandGroup) menu).updateMenuVisibility(viewMode);
				((ICCommandManager.ICCommandGroup) menu).updateStatus();
			}
			for (Object toolbar : m_plugin.m_commandManager.getAllToolbars())
				if (!((ICCommandManager.ICCommandGroup) toolbar).doesBelongToViewBar(null))
					((ICCommandManager.ICCommandGroup) toolbar).updateToolbarVisibility(viewMode);
			getActionBars().getMenuManager().update(true);
			getActionBars().getToolBarManager().update(true);
		}
		catch (Exception e)
		{
			ICPlugin.ERROR(ICMessages.VisibilityUpdateError);
		}
		updateToolbarStatus();
		updateReadWriteFlag(m_activeEditor);

		if (m_plugin.getPropertyProvider() != null)
			m_plugin.getPropertyProvider().setViewMode(viewMode != null ? viewMode.GetName() : "");
	}

	public void updateToolbarStatus()
	{
		try
		{
			for (Object toolbar : m_plugin.m_commandManager.getAllToolbars())
				((ICCommandManager.ICCommandGroup) toolbar).updateStatus();
		}
		catch (Exception e)
		{
			ICPlugin.ERROR(ICMessages.ToolbarStatusUpdateError);
		}
	}

	public void updateReadWriteFlag(ICEditor i_editor)
	{
		if (i_editor == m_activeEditor)
			m_statusLineProvider.updateReadWriteFlag(Boolean.valueOf(i_editor.isReadOnly()));
	}

	/**
	 * Shows or hides an item of a workbench menu, e.g. ("window", "newEditor").
	 */
	public void setVisible(String i_strMenuId, String i_strItemId, boolean i_bVisible)
	{
		IMenuManager menu = getActionBars().getMenuManager().findMenuUsingPath(i_strMenuId);
		IContributionItem item = (menu != null) ? findItem(menu, i_strItemId) : null;
		if (item != null && item.isVisible() != i_bVisible)
		{
			item.setVisible(i_bVisible);
			menu.updateAll(true);
		}
	}

	/**
	 * Searches the submenus too, and an id's last segment matches: Eclipse 4 shows Window > New
	 * Editor as Window > Editor > Clone, the command org.eclipse.ui.window.newEditor.
	 */
	private static IContributionItem findItem(IMenuManager i_menu, String i_strItemId)
	{
		for (IContributionItem item : i_menu.getItems())
		{
			if (item.getId() != null && (item.getId().equals(i_strItemId) || item.getId().endsWith("." + i_strItemId)))
				return item;
			IContributionItem found = (item instanceof IMenuManager) ? findItem((IMenuManager) item, i_strItemId) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	public void dispose()
	{
		if (m_plugin.m_commandManager.m_contr == this)
			m_plugin.m_commandManager.m_contr = null;
	}
}
