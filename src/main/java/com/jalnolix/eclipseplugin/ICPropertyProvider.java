/*
 * Publishes the current view mode as a workbench source variable under a fixed name, so workbench
 * expressions can test it. The constructor registers this provider with the plugin and seeds the
 * variable with an empty string. setViewMode then stores each new value and notifies listeners.
 */
package com.jalnolix.eclipseplugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;

public class ICPropertyProvider extends AbstractSourceProvider
{
	private static final String PROPERTY_NAME_VIEWMODE = "Jalnolix.ViewMode";

	private ICPlugin m_plugin;
	private Map<String, Object> m_sources = new HashMap<String, Object>();

	public ICPropertyProvider(ICPlugin plugin)
	{
		m_plugin = plugin;
		m_plugin.setPropertyProvider(this);
		setSource(PROPERTY_NAME_VIEWMODE, "");
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.ISourceProvider#getProvidedSourceNames()
	 */
	public String[] getProvidedSourceNames()
	{
		// Names come from the map keys, so only properties already stored through setSource are
		// advertised.
		return m_sources.keySet().toArray(new String[0]);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.ISourceProvider#getCurrentState()
	 */
	public Map getCurrentState()
	{
		// Returns the live map rather than a copy, so callers see later updates.
		return m_sources;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.ISourceProvider#dispose()
	 */
	public void dispose()
	{
		m_sources.clear();
	}

	public void setViewMode(String viewMode)
	{
		setSource(PROPERTY_NAME_VIEWMODE, viewMode);
	}

	protected void setSource(String name, Object value)
	{
		m_sources.put(name, value);
		// The map is updated before listeners are notified, so a listener that reads
		// getCurrentState sees the new value.
		fireSourceChanged(ISources.WORKBENCH, name, value);
	}

	public ICPlugin getPlugin()
	{
		return m_plugin;
	}
}
