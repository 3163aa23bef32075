/*
 * Keeps a named registry of contexts, each a name plus an integer ID, and lets callers build
 * subsets of it. AddContext replaces the backing array with a copy one slot longer and rejects a
 * name already present. Lookups scan that array by name, by ID, or by a "View_" name that encodes
 * an ID. Each inner ICContextSubSet belongs to one outer set, resolves names through its
 * GetContext, and keeps its chosen contexts in a TreeSet ordered by name.
 */
package com.jalnolix.eclipseplugin;

import java.util.Set;
import java.util.TreeSet;

public class ICContextSet
{
    private String       m_strName     = null;
    /**
     * Null until the first AddContext; every reader treats null as an empty set.
     */
    private ICContext[] m_lContexts = null;

    public ICContextSet(String i_strName)
    {
        m_strName = i_strName;
    }

    public String GetName() { return m_strName; };

    public ICContext GetContext(String i_strName)
    {
        if (m_lContexts != null) {
            for (int i=0;i<m_lContexts.length;i++)
                if (i_strName.equals(m_lContexts[i].GetName()))
                    return m_lContexts[i];
        }

        // A name that is not registered but has the form View_<number> (prefix compared ignoring
        // case) falls back to an ID lookup. decode accepts decimal, 0x hex and leading-zero octal,
        // so "View_0x10" finds ID 16; non-numeric text after the prefix makes decode throw
        // NumberFormatException.
        if (i_strName.length() >= 5 && i_strName.substring(0,5).equalsIgnoreCase("View_")) //$NON-NLS-1$
        {
            int nContextID = Integer.decode(i_strName.substring(5));
            return GetContext(nContextID);
        }

        return null;
    }

    /**
     * Returns the first context in insertion order with that ID; contexts added without an ID all
     * share ID 0, so GetContext(0) yields the earliest of them.
     */
    public ICContext GetContext(int i_nID)
    {
        if (m_lContexts != null) {
            for (int i=0;i<m_lContexts.length;i++)
                if (i_nID == m_lContexts[i].GetID())
                    return m_lContexts[i];
        } else
            return null;

        return null;
    }

    /**
     * Returns names in insertion order, or null rather than an empty array when nothing has been
     * added.
     */
    public String[] GetContextNames() {
        String[] retVal = null;

        if (m_lContexts != null) {
            retVal = new String[m_lContexts.length];
            for (int i=0;i<m_lContexts.length;i++)
                retVal[i] = m_lContexts[i].GetName();
            return retVal;
        } else
            return retVal;
    }

    /**
     * returns false if an equal context has already been added, else adds the new context and returns true
     */
    public boolean AddContext(String i_strName) { return AddContext(i_strName, 0); }

    /**
     * Duplicates are judged by name only, so adding "A" with ID 3 after "A" with ID 0 returns
     * false and keeps ID 0. The check runs while copying, and the early return leaves m_lContexts
     * untouched.
     */
    public boolean AddContext(String i_strName, int i_nID)
    {
        ICContext newContext = new ICContext(i_strName, i_nID);
        int                       nNumOfContexts   = 0;
        ICContext         lExtendedContexts[];

        if (m_lContexts != null)
            nNumOfContexts = m_lContexts.length;

        lExtendedContexts = new ICContext[nNumOfContexts+1];

        for (int i=0; i < nNumOfContexts; i++) {
            lExtendedContexts[i] = m_lContexts[i];
            if (newContext.equals(lExtendedContexts[i]))
                return false;
        }

        lExtendedContexts[nNumOfContexts] = newContext;

        m_lContexts = lExtendedContexts;

        return true;
    }

    /**
     * Tests identity, not name equality: a separately built ICContext with a registered name
     * returns false here, unlike ICContextSubSet.Contains.
     */
    public boolean Contains(ICContext i_context)
    {
        if (m_lContexts == null)
            return false;

        for (int i=0; i<m_lContexts.length; i++) {
            if (i_context == m_lContexts[i])
                return true;
        }

        return false;
    }

    /**
     * Equality and ordering both use the name alone and ignore the ID; this is what makes
     * AddContext and the subset's TreeSet treat same-named contexts as one.
     */
    public class ICContext implements Comparable
    {
        private String m_strName = null;
        private int    m_nID     = 0;

        public ICContext(String i_strName) { this(i_strName, 0); };
        public ICContext(String i_strName, int i_nID)
        {
            m_strName = i_strName;
            m_nID     = i_nID;
        }
        public String GetName() { return m_strName; };
        public int    GetID()   { return m_nID;     };

        @Override
        public boolean equals(Object o)
        {
            if (o instanceof ICContext) {
                if (this.m_strName.equals(((ICContext)o).m_strName))
                    return true;
                else
                    return false;
            } else
                return super.equals(o);
        }

        /**
         * Returns -1 for any object that is not an ICContext.
         */
        public int compareTo(Object o)
        {
            if (o instanceof ICContext) {
                return this.m_strName.compareTo(((ICContext)o).m_strName);
            } else
                return -1;
        }
    }

    public class ICContextSubSet
    {
        private Set m_lAssignedContexts = new TreeSet();

        public ICContextSubSet(ICContext i_context)
        {
            if (i_context != null)
                m_lAssignedContexts.add(i_context);
        }

        public ICContextSubSet(ICContext[] i_lContexts)
        {
            for (int i=0; i<i_lContexts.length; i++)
                if (i_lContexts[i] != null)
                    m_lAssignedContexts.add(i_lContexts[i]);
        }

        /**
         * Copies the contexts registered at construction time, none when the parent has none
         * yet. Contexts added to the parent afterwards do not appear here.
         */
        public ICContextSubSet(boolean i_bFill)
        {
            if (i_bFill && m_lContexts != null) {
                ICContext[] lContexts = m_lContexts;

                for (int i=0; i<lContexts.length; i++)
                    if (lContexts[i] != null)
                        m_lAssignedContexts.add(lContexts[i]);
            }
        }

        /**
         * Resolves through the outer set's GetContext, so both registered names and View_<ID>
         * names work; an unknown name leaves the subset empty.
         */
        public ICContextSubSet(String contextName)
        {
            if (contextName != null)
            {
                ICContext context = GetContext(contextName);
                if (context != null)
                    m_lAssignedContexts.add(context);
            }
        }

        public boolean Contains(ICContext i_context)
        {
            if (i_context != null)
                return m_lAssignedContexts.contains(i_context);
            else
                return false;
        }

        /**
         * Only contexts registered in the outer set can be added; an unknown name returns false,
         * as does a name already in the subset.
         */
        public boolean add(String strContextName)
        {
            ICContext newContext = GetContext(strContextName);

            if (newContext != null)
                return m_lAssignedContexts.add(newContext);

            return false;
        }

        public boolean remove(String strContextName)
        {
            ICContext context = GetContext(strContextName);

            if (context != null)
                return m_lAssignedContexts.remove(context);

            return false;
        }
    }
}
