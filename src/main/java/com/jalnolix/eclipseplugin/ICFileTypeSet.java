package com.jalnolix.eclipseplugin;

import java.util.Vector;

/////////////////////////////////////////////////////////////////////////////
// ICFileTypeSet holds all the file types that can be opened in the editor.
//
public class ICFileTypeSet
{
	/**
	 * Display name of the set, returned unchanged by GetName and passed on by copy.
	 */
	private String m_strName;
	private Vector<ICFileType> m_lFileTypes;
	private ICPlugin m_myPlugin;

	public ICFileTypeSet(String i_strName, ICPlugin i_myPlugin)
	{
		m_lFileTypes = new Vector<ICFileType>();
		m_strName = i_strName;
		m_myPlugin = i_myPlugin;
	}
	
	public String GetName()
	{
		return m_strName;
	}
	
	public void AddFileType(ICFileType i_FileType)
	{
		m_lFileTypes.add(i_FileType);
	}
	
	public int GetFileTypeCount()
	{
		return m_lFileTypes.size();
	}
	
	public ICFileType GetFileType(int i_nIndex)
	{
		return m_lFileTypes.get(i_nIndex);
	}

	/**
	 *  Return an array of supported file extensions
	 */
	public String[] getFileFilters()
	{
		// Needs at least one file type, since GetFileType(0) throws on an empty set. For "xml" and
		// "xsd" the result is ["*.xml;*.xsd", "*.xml", "*.xsd"]: a combined filter first, then one
		// filter per type.
		String[] newArray = new String[m_lFileTypes.size() + 1];
    	// add all them
    	newArray[0] = "*."+GetFileType(0).getFileExtension();
    	newArray[1] = newArray[0];
    	for (int i = 1; i < m_lFileTypes.size(); i ++)
    	{
    		newArray[0] += ";*."+GetFileType(i).getFileExtension();
    		newArray[i+1] = "*."+GetFileType(i).getFileExtension();
    	}
		return newArray;
	}

	/**
	 *  Return an array of supported file filter names
	 */
	public String[] getFileFilterNames()
	{
		// Same length and order as getFileFilters, so each name lines up with its filter. Also
		// needs at least one file type.
		String[] newArray = new String[m_lFileTypes.size() + 1];
    	// add all them
    	newArray[0] = "All "+m_myPlugin.CB_GetProductName()+" Files (*."+GetFileType(0).getFileExtension();
    	for (int i = 1; i < m_lFileTypes.size(); i ++)
    	{
    		newArray[0] += ";*."+GetFileType(i).getFileExtension();
    	}
    	newArray[0] += ")";
    	for (int i = 0; i < m_lFileTypes.size(); i ++)
    	{
    		// For a type labelled "Schema" with extension "xsd" this gives "Schema(*.xsd)".
    		newArray[i+1] = GetFileType(i).getLable()+"(*."+GetFileType(i).getFileExtension()+")";
    	}
		return newArray;
	}

	/**
	 * Determine whether this set contains the file type of the specified file
	 * @param strFileName String File Name
	 * @return            ICFileType or null
	 */
	public ICFileType matches(String strFileName)
	{
		// The first type in insertion order wins. The check is case-sensitive, and a null name
		// throws.
		for (int i = 0; i < m_lFileTypes.size(); i++)
		{
			if ( strFileName.endsWith("."+GetFileType(i).getFileExtension()) )
			{
				return GetFileType(i);
			}
		}
		
		return null;
	}
	
	public ICFileTypeSet copy()
	{
		// The new set shares the same ICFileType objects, so changes to a type show up in both
		// sets.
		ICFileTypeSet newFileTypes = new ICFileTypeSet(this.GetName(), m_myPlugin);
		for (int i = 0; i < m_lFileTypes.size(); i++)
		{
			newFileTypes.AddFileType(this.GetFileType(i));
		}
		return newFileTypes;
	}
}
