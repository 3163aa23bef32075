/*
 * Adds two text fields to a workbench status line: one shows the read-only or writable state, and
 * one shows the cursor line and column. contributeToStatusLine must run first, because until then
 * both fields are null and the update methods do nothing. Each field draws a separator and a
 * label, and takes its width in pixels from the font's average character width. A field stays
 * hidden while its text is empty, and it asks the status line to lay out again whenever its
 * visibility changes.
 */
package com.jalnolix.eclipseplugin;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.StatusLineLayoutData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ICStatusLineProvider
{
	StatusLineContributionItem m_readWriteFlag;
	StatusLineContributionItem m_cursorPos;

	public void updateStatusFilePos(int line, int column)
	{
		// update cursor position display
		if (m_cursorPos != null)
			m_cursorPos.setText("Ln " + line + ", Col " + column);
	}

	public void updateReadWriteFlag(Boolean bReadOnly)
	{
		// update read-only flag display
		if (m_readWriteFlag != null)
		{
			// A null flag means the state is unknown; setting empty text hides the field.
			if (bReadOnly != null)
				m_readWriteFlag.setText(bReadOnly.booleanValue() ? ICMessages.ReadOnlyPrompt : ICMessages.WritablePrompt);
			else
				m_readWriteFlag.setText("");
		}
	}

	public void contributeToStatusLine(IStatusLineManager statusLine)
	{
		// prepare read/write flag display
		final int readWriteFlagCharCount = Math.max(ICMessages.ReadOnlyPrompt.length(), ICMessages.WritablePrompt.length()) + 3;
		m_readWriteFlag = new StatusLineContributionItem("IC.ReadWriteFlag", readWriteFlagCharCount);
		statusLine.appendToGroup("END_GROUP", m_readWriteFlag);

		// prepare cursor position display
		final int cursorPosCharCount = "Ln 9999, Col 999".length();
		m_cursorPos = new StatusLineContributionItem("IC.FilePos", cursorPosCharCount);
		statusLine.appendToGroup("END_GROUP", m_cursorPos);
	}

	private class StatusLineContributionItem extends ContributionItem
	{
		private Composite statusLine = null;
		private CLabel label;
		private String text = "";
		private int charWidth;
		private int widthHint = -1;
		private int heightHint = -1;

		public StatusLineContributionItem(String id, int charWidth)
		{
			super(id);
			this.charWidth = charWidth;
			// Each field starts hidden and appears only once it is given non-empty text.
			setVisible(false);
		}

		public void fill(Composite parent)
		{
			statusLine = parent;
			Label sep = new Label(parent, SWT.SEPARATOR);
			label = new CLabel(statusLine, SWT.SHADOW_NONE);

			// The size is measured only once, and later fill calls reuse the cached hints.
			if (widthHint < 0)
			{
				GC gc = new GC(statusLine);
				gc.setFont(statusLine.getFont());
				FontMetrics fontMetrics = gc.getFontMetrics();
				// For example, an average width of 7 pixels times 16 characters gives 112 pixels.
				widthHint = fontMetrics.getAverageCharWidth() * charWidth;
				heightHint = fontMetrics.getHeight();
				gc.dispose();
			}

			StatusLineLayoutData data = new StatusLineLayoutData();
			data.widthHint = widthHint;
			label.setLayoutData(data);

			// This shows any text that was set before the widget existed.
			label.setText(text);

			data = new StatusLineLayoutData();
			data.heightHint = heightHint;
			sep.setLayoutData(data);
		}

		public void setText(String text)
		{
			// Null is rejected so that updateLabel can always call text.length().
			if (text == null)
				throw new NullPointerException();

			this.text = text;
			updateLabel();
		}

		private void updateLabel()
		{
			// The label is null until fill runs, and it may already be disposed once the status
			// line is torn down.
			if ((label != null) && !label.isDisposed())
			{
				label.setText(text);
			}

			// hide the item while it has no text
			if (text.length() == 0)
			{
				if (isVisible())
				{
					setVisible(false);

					IContributionManager parent = getParent();
					// update(true) forces the manager to rebuild, so the field actually appears or
					// disappears.
					if (parent != null)
						parent.update(true);
				}
			}
			else
			{
				if (!isVisible())
				{
					setVisible(true);

					IContributionManager parent = getParent();
					if (parent != null)
						parent.update(true);
				}
			}
		}

	}
}
