/*
 * Contributes an editable drop-down combo to a toolbar or composite, leaving its contents and
 * selection handling to subclass hooks. fill(ToolBar, int) creates a separator tool item before
 * the combo, so createControl can size that item. After creation, refresh refills the combo
 * through fillComboBoxWithDefaultTexts, selects the first entry and enables it. Disposing the
 * combo calls dispose.
 */
package com.jalnolix.eclipseplugin;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class ICToolBarComboBox extends ContributionItem
{
    protected ToolItem toolitem;
    protected Combo combo;

    void refresh ()
    {
        // Does nothing before the combo exists or after it is disposed; an SWTException raised
        // while refilling is swallowed.
        if (combo == null || combo.isDisposed ())
            return;

        try
        {
            fillComboBoxWithDefaultTexts ();
            combo.select (0);
            combo.setEnabled (true);
            // Removes the text highlight that select leaves in the edit field; the selected entry
            // stays.
            combo.clearSelection ();
        }
        catch (SWTException swte)
        {
        }
    }

    public void setEnabled (boolean enabled)
    {
        if (combo == null || combo.isDisposed ())
            return;

        combo.setEnabled (enabled);
    }

    protected void fillComboBoxWithDefaultTexts ()
    {
    }

    protected int computeWidth (Control control)
    {
        // Preferred width with no size hints, recomputed rather than taken from a cache.
        return control.computeSize (SWT.DEFAULT, SWT.DEFAULT, true).x;
    }
    
    /**
     * The tool item's width is set here when fill(ToolBar, int) created one; a composite parent
     * has none.
     */
    protected Control createControl (Composite parent)
    {
        // Each call creates a new combo and replaces the field.
        combo = new Combo (parent, SWT.DROP_DOWN);
        combo.addSelectionListener (new SelectionListener ()
        {
            /**
             * Sends the appropriate selection event.
             */
            public void widgetSelected (SelectionEvent e)
            {
                handleWidgetSelected (e);
            }

            /**
             * Sends the appropriate default selection event.
             */
            public void widgetDefaultSelected (SelectionEvent e)
            {
                handleWidgetDefaultSelected (e);
            }
        });
        combo.addDisposeListener (new DisposeListener ()
        {
            public void widgetDisposed (DisposeEvent event)
            {
                dispose ();
            }
        });

        // compute a width that the combo really needs
        combo.setText (getExampleTextForWidthComputation ());
        // The sample text's width sizes the separator item hosting the combo.
        if (toolitem != null)
            toolitem.setWidth (computeWidth(combo));

        // now we are ready to go; refresh content
        refresh ();
        
        return combo;
    }

    /**
     * Overriding this with a longer or shorter sample widens or narrows the tool item.
     */
    protected String getExampleTextForWidthComputation() 
    {
        return "evil"; //$NON-NLS-1$
    }

    /** 
     * @see org.eclipse.jface.action.ContributionItem#dispose()
     */
    public void dispose ()
    {
    }
    
    /** 
     * @see org.eclipse.jface.action.ContributionItem#fill(org.eclipse.swt.widgets.Composite)
     */
    final public void fill (Composite parent)
    {
        createControl (parent);
    }

    /** 
     * @see org.eclipse.jface.action.ContributionItem#fill(org.eclipse.swt.widgets.Menu, int)
     */
    final public void fill (Menu parent, int index)
    {
        // we're not a menu contribution
    }
    
    /** 
     * @see org.eclipse.jface.action.ContributionItem#fill(org.eclipse.swt.widgets.ToolBar, int)
     */
    public void fill (ToolBar parent, int index)
    {
        // Created before createControl, so createControl sees a non-null toolitem and sets its
        // width.
        toolitem = new ToolItem (parent, SWT.SEPARATOR, index);
        Control control = createControl (parent);
        toolitem.setControl (control);
    }

    protected void handleWidgetDefaultSelected (SelectionEvent e) 
    {
    }

    protected void handleWidgetSelected (SelectionEvent e) 
    {
    }
}
