package com.jalnolix.example;

import com.jalnolix.eclipseplugin.ICContextSet;
import com.jalnolix.eclipseplugin.ICEditor;
import org.eclipse.swt.ole.win32.Variant;

/**
 * The editor hosting the stand-in's document control, with the view modes TextView and GridView.
 */
public class ExampleEditor extends ICEditor
{
	public static final ICContextSet VIEW_MODES = new ICContextSet("ViewModes");
	static
	{
		VIEW_MODES.AddContext("TextView", 1);
		VIEW_MODES.AddContext("GridView", 2);
	}

	public ExampleEditor()
	{
		super("JalnolixExample.Document", ExamplePlugin.getDefault());
		// the control starts in its text view
		m_eCurrentViewMode = VIEW_MODES.GetContext(1);
	}

	/**
	 * The document control gives its selection as the properties 1010 and 1011 and takes it by
	 * invoking 1010; the view modes are its view commands.
	 */
	protected CursorLocation AI_GetCursorLocation()
	{
		return new CursorLocation(m_controlAI.getProperty(1010).getInt(), m_controlAI.getProperty(1011).getInt());
	}

	protected boolean AI_SetCursorLocation(int i_nStartPos, int i_nEndPos)
	{
		return m_controlAI.invoke(1010, new Variant[] { new Variant(i_nStartPos), new Variant(i_nEndPos) }).getBoolean();
	}

	protected boolean AI_SetViewMode(int i_nViewMode)
	{
		doAction(getMyPlugin().m_commandManager.getActionId(i_nViewMode == 2 ? "ID_VIEW_GRID" : "ID_VIEW_TEXT"));
		return true;
	}

	public ICContextSet CB_GetViewModes()
	{
		return VIEW_MODES;
	}
}
