/*
 * Writes an editor input's mode, path and optional cursor location into a memento, and rebuilds an
 * ICEditorInput from such a memento. The inputs call saveState, and createElement reads the same
 * keys back, so the tag constants serve both directions.
 */
package com.jalnolix.eclipseplugin;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.INavigationLocation;

/**
 * Restores the inputs that ICEditorInput and JalnolixURLEditorInput persist. Both report this
 * factory's ID.
 */
public abstract class ICEditorInputFactory implements IElementFactory
{
    /**
     * Returned by getFactoryId and so reported by both editor input kinds; the workbench stores
     * this ID with a persisted input to find the factory again.
     */
    private static final String ID_FACTORY = "com.jalnolix.eclipseplugin.ICEditorInputFactory";  //$NON-NLS-1$
    private static final String TAG_FILE_IN_WS = "isInWorkspace"; //$NON-NLS-1$
    private static final String TAG_PATH   = "path";        //$NON-NLS-1$
    private static final String TAG_CURSOR_LOCATION = "lastSelection"; //$NON-NLS-1$

    public static String getFactoryId()
    {
        return ICEditorInputFactory.ID_FACTORY;
    }

    public ICEditorInput createInput(String i_strFileName)
    {
        return new ICEditorInput(i_strFileName);
    }

    public ICEditorInput createInput(IPath i_filePath)
    {
        return new ICEditorInput(i_filePath);
    }

    public IAdaptable createElement(IMemento i_memento)
    {
        // The mode is stored as the text of a boolean, so only "true" (in any case) selects the
        // workspace path constructor; any other value is treated as a file-system location.
        boolean isInWorkspace = i_memento.getString(TAG_FILE_IN_WS).equalsIgnoreCase(String.valueOf(true));
        String fileName = i_memento.getString(TAG_PATH);

        if (fileName != null) {
            ICEditorInput editorInput;
            if (isInWorkspace)
                editorInput = createInput(new Path(fileName));
            else
                editorInput = createInput(fileName);

            // if needed, mark the editor input with the last cursor position saved to memento
            IMemento lastCursorPos = i_memento.getChild(TAG_CURSOR_LOCATION);

            // The child memento is attached as it is; the input only carries it in
            // m_initialCursorPosMem for later use.
            if (lastCursorPos != null)
                editorInput.m_initialCursorPosMem = lastCursorPos;

            return editorInput;
        } else
            return null;

    }

    public static void saveState(IMemento memento, boolean isInWorkspace, String fileName, INavigationLocation lastCursorPos) {
        memento.putString(TAG_FILE_IN_WS, String.valueOf(isInWorkspace));
        memento.putString(TAG_PATH, fileName);

        // A null location writes no child, which createElement later reads as no saved cursor.
        if (lastCursorPos != null) {
            IMemento childMem = memento.createChild(TAG_CURSOR_LOCATION);
            lastCursorPos.saveState(childMem);
        }
    }
}
