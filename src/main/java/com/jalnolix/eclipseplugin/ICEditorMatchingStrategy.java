/*
 * Decides whether an already open editor should be reused for an input by comparing that editor's
 * input with it. A reference that carries an input factory ID is judged by that ID, by the input
 * being a file input, and by the plugin's supported file types. A reference without one is judged
 * by asking the plugin whether its editor is one of its own.
 */
package com.jalnolix.eclipseplugin;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorMatchingStrategy;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;

public abstract class ICEditorMatchingStrategy implements IEditorMatchingStrategy
{
    private ICPlugin m_myPlugin;
    private String   m_strEditorInputFactoryId;

    protected ICEditorMatchingStrategy(ICPlugin plugin, String strEditorInputFactoryId)
    {
        m_myPlugin = plugin;
        m_strEditorInputFactoryId = strEditorInputFactoryId;
    }

    public boolean matches(IEditorReference editorRef,
                           IEditorInput     input)
    {
        if (editorRef.getFactoryId() != null) {
            // ICEditorInput extends file editor ...
            if (editorRef.getFactoryId().equals(m_strEditorInputFactoryId) &&
                input instanceof IFileEditorInput &&
                m_myPlugin.CB_GetAllSupportedFileTypes().matches(input.getName()) != null) {
                // input is a file allowed in the plugin
                try {
                    return editorRef.getEditorInput().equals(input);
                } catch (PartInitException e) {
                    return false;
                }
            } else
                return false;
        } else {
	        // getEditor(false) does not restore an editor that has not been created yet and then
	        // returns null, leaving the decision to isMyEditor.
	        if (m_myPlugin.isMyEditor(editorRef.getEditor(false))) {
	            try {
	                return editorRef.getEditorInput().equals(input);
	            } catch (PartInitException e) {
	                // could not test the input: do exclude it
	                return false;
	            }
	        } else
	            return false;
        }
    }
}
