/*
 * Wraps an existing JFace IAction and forwards each IAction method, unchanged, to that wrapped
 * instance. The proxy keeps no state besides the reference. Text, images, enablement, check state
 * and listeners therefore all live on the wrapped action, so a change made through the proxy is
 * seen by anyone holding the wrapped action, and the other way round.
 */
package com.jalnolix.eclipseplugin;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.widgets.Event;

public class ICActionProxy implements IAction
{
    /**
     * The single delegate that every method calls; it is set once in the constructor and never
     * replaced.
     */
    private IAction RealAction;

    /**
     * No null check is made: with a null action, construction succeeds but every later method call
     * throws NullPointerException.
     */
    public ICActionProxy(IAction action)
    {
        RealAction = action;
    }

    /**
     * The listener is registered on the wrapped action, so removing it works through either the
     * proxy or the wrapped action as long as the same listener instance is passed.
     */
    public void addPropertyChangeListener(IPropertyChangeListener listener) {
        RealAction.addPropertyChangeListener(listener);
    }

    public int getAccelerator() {
        return RealAction.getAccelerator();
    }

    public String getActionDefinitionId() {
        return RealAction.getActionDefinitionId();
    }

    public String getDescription() {
        return RealAction.getDescription();
    }

    public ImageDescriptor getDisabledImageDescriptor() {
        return RealAction.getDisabledImageDescriptor();
    }

    public HelpListener getHelpListener() {
        return RealAction.getHelpListener();
    }

    public ImageDescriptor getHoverImageDescriptor() {
        return RealAction.getHoverImageDescriptor();
    }

    public String getId() {
        return RealAction.getId();
    }

    public ImageDescriptor getImageDescriptor() {
        return RealAction.getImageDescriptor();
    }

    public IMenuCreator getMenuCreator() {
        return RealAction.getMenuCreator();
    }

    public int getStyle() {
        return RealAction.getStyle();
    }

    public String getText() {
        return RealAction.getText();
    }

    public String getToolTipText() {
        return RealAction.getToolTipText();
    }

    public boolean isChecked() {
        return RealAction.isChecked();
    }

    public boolean isEnabled() {
        return RealAction.isEnabled();
    }

    public boolean isHandled() {
        return RealAction.isHandled();
    }

    public void removePropertyChangeListener(IPropertyChangeListener listener) {
        RealAction.removePropertyChangeListener(listener);
    }

    /**
     * run and runWithEvent are forwarded separately, so whatever relation the wrapped action keeps
     * between them applies unchanged.
     */
    public void run() {
        RealAction.run();
    }

    public void runWithEvent(Event event) {
        RealAction.runWithEvent(event);
    }

    public void setAccelerator(int keycode) {
        RealAction.setAccelerator(keycode);
    }

    public void setActionDefinitionId(String id) {
        RealAction.setActionDefinitionId(id);
    }

    /**
     * Setters only forward; the proxy never fires property change events itself, so any such event
     * comes from the wrapped action.
     */
    public void setChecked(boolean checked) {
        RealAction.setChecked(checked);
    }

    public void setDescription(String text) {
        RealAction.setDescription(text);
    }

    public void setDisabledImageDescriptor(ImageDescriptor newImage) {
        RealAction.setDisabledImageDescriptor(newImage);
    }

    public void setEnabled(boolean enabled) {
        RealAction.setEnabled(enabled);
    }

    public void setHelpListener(HelpListener listener) {
        RealAction.setHelpListener(listener);
    }

    public void setHoverImageDescriptor(ImageDescriptor newImage) {
        RealAction.setHoverImageDescriptor(newImage);
    }

    public void setId(String id) {
        RealAction.setId(id);
    }

    public void setImageDescriptor(ImageDescriptor newImage) {
        RealAction.setImageDescriptor(newImage);
    }

    public void setMenuCreator(IMenuCreator creator) {
        RealAction.setMenuCreator(creator);
    }

    public void setText(String text) {
        RealAction.setText(text);
    }

    public void setToolTipText(String text) {
        RealAction.setToolTipText(text);
    }
}
