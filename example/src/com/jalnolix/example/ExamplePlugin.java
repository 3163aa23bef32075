package com.jalnolix.example;

import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.services.IEvaluationService;
import org.osgi.framework.BundleContext;

import com.jalnolix.eclipseplugin.ICEditor;
import com.jalnolix.eclipseplugin.ICEditorInput;
import com.jalnolix.eclipseplugin.ICFileType;
import com.jalnolix.eclipseplugin.ICFileTypeSet;
import com.jalnolix.eclipseplugin.ICPlugin;
import com.jalnolix.eclipseplugin.ICPropertyProvider;

/**
 * The activator of the example plug-in: it names the stand-in's plug-in manager control, the
 * editor and the file types, and creates its command manager before start() reads the commands.
 */
public class ExamplePlugin extends ICPlugin
{
	public static final String EDITOR_ID = "com.jalnolix.example.editor";
	public static final String VIEW_ID = "com.jalnolix.example.view";

	private static ExamplePlugin m_plugin;
	private ICFileTypeSet m_fileTypes = null;

	public ExamplePlugin()
	{
		m_plugin = this;
		m_commandManager = new ExampleCommandManager(this);
	}

	/**
	 * The workbench creates the source providers of the services extension point before its first
	 * window exists, when ICPlugin() cannot run yet: the view-mode variable is registered here.
	 */
	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		((IEvaluationService) getWorkbench().getService(IEvaluationService.class)).addSourceProvider(new ICPropertyProvider(this));
	}

	public static ExamplePlugin getDefault()
	{
		return m_plugin;
	}

	public String CB_GetResourceID()   { return "com.jalnolix.example.example"; }
	public String CB_GetProductName()  { return "Example"; }
	public String CB_GetControlName()  { return "JalnolixExample.PluginManager"; }
	public String CB_GetEditorID()     { return EDITOR_ID; }

	public ICEditor.ICEditorType CB_IsMyEditor(IEditorPart iEditorPart)
	{
		return iEditorPart instanceof ExampleEditor ? ICEditor.ICEditorType.k_nDocumentEditor : ICEditor.ICEditorType.k_nNone;
	}

	public boolean CB_IsMyView(IViewPart iViewPart)
	{
		return iViewPart instanceof ExampleView;
	}

	/**
	 * Built on first use: the icons are looked up in the bundle, which start() makes known.
	 */
	public ICFileTypeSet CB_GetAllSupportedFileTypes()
	{
		if (m_fileTypes == null)
		{
			m_fileTypes = new ICFileTypeSet("Example", this);
			m_fileTypes.AddFileType(new ICFileType(this, "Example Document", "jxd", "new.jxd", "icons/example.gif"));
			m_fileTypes.AddFileType(new ICFileType(this, "Example Sheet", "jxs", "new.jxs", "icons/example.gif"));
		}
		return m_fileTypes;
	}

	public String[] CB_GetFileFilterNames() { return CB_GetAllSupportedFileTypes().getFileFilterNames(); }
	public String[] CB_GetFileFilters()     { return CB_GetAllSupportedFileTypes().getFileFilters(); }

	protected ICEditorInput CB_CreateEditorInput(IPath projectFileName)  { return new ICEditorInput(projectFileName); }
	protected ICEditorInput CB_CreateEditorInput(String projectFileName) { return new ICEditorInput(projectFileName); }
}
