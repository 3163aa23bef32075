package com.jalnolix.eclipseplugin;

import java.lang.reflect.Method;
import java.net.URI;

/*
 * Collection of static helper methods to deal with locations for which Eclipse's FileStore class is appropriate
 */
public class ICFileStoreEditorInput
{
	/**
	 * Compares by class name instead of using instanceof, so exact instances match and subclasses
	 * do not.
	 */
	public static boolean InstanceOfFileStoreEditorInput(Object o)
	{
		if (o == null) return false;
		if ("org.eclipse.ui.ide.FileStoreEditorInput".equals(o.getClass().getCanonicalName())) return true; //$NON-NLS-1$
		return false;
	}
	
	/**
	 * Returns "" for anything that is not such an input, and also when getURI fails or returns
	 * null.
	 */
	public static String getPath(Object o)
	{
		String result = ""; //$NON-NLS-1$
		if (!InstanceOfFileStoreEditorInput(o)) return result;
		try
		{
			Method m = o.getClass().getMethod("getURI"); //$NON-NLS-1$
			Object invokeResult = m.invoke(o);
	        if (invokeResult != null)
	        {
	            // "/C:/a.xml" becomes "C:/a.xml", while "//server/share/a.xml" and "/tmp/a.xml" keep
	            // their slashes.
	            result = ((URI)invokeResult).getPath();
	            if (result.startsWith("/") && result.indexOf(':') == 2) //$NON-NLS-1$
	                result = result.substring(1);
	        }
		} catch(Exception ex) {}
		return result;
	}
}
