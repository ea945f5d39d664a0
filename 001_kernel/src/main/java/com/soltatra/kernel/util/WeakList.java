package com.soltatra.kernel.util;

import java.lang.ref.WeakReference;

/**
 * The WeakList class is a list of weakly referenced objects. Entries whose
 * objects have been garbage collected are removed when the list is traversed.
 */
public class WeakList
{
    public interface Block
    {
        void run(Object data);
    }

    /**
     * Holds its object only weakly, so being in the list does not keep an object from being
     * collected.
     */
    private static final class Link extends WeakReference
    {
        Link next;
        Link prev;

        public Link(Object obj)
        {
            super(obj);
        }
    }

    /**
     * Sentinel link of the circular list. The list is empty when
     * << m_end >> links to itself.
     */
    private final Link m_end;

    public WeakList()
    {
        // The sentinel's referent is null, but loops stop at it, so it is never pruned or passed
        // to a block.
        m_end = new Link(null);
        m_end.prev = m_end.next = m_end;
    }

    public void add(Object obj)
    {
        Link nxtLink = new Link(obj);

        Link end = m_end;
        Link last = end.prev;

        nxtLink.next = end;
        nxtLink.prev = last;
        last.next = nxtLink;
        end.prev = nxtLink;
    }

    public void remove(Object obj)
    {
        Link end = m_end;

        for (Link cur = end.next; cur != end; )
        {
            // Taken before any unlinking so the walk can go on past a removed link.
            Link nxt = cur.next;

            Object curObj = cur.get();

            // Removes every entry equal to obj, not just the first, and prunes collected entries
            // on the way.
            if (   (curObj == null)
                || (curObj.equals(obj))
               )
            {
                Link prv = cur.prev;
                prv.next = nxt;
                nxt.prev = prv;
            }

            cur = nxt;
        }
    }

    public boolean isEmpty()
    {
        // May be false while all referents are already collected, until a traversal prunes them.
        return m_end == m_end.next;       
    }

    public void enumerate(Block aBlock)
    {
        Link end = m_end;

        if (end.next == end)
            return;

        for (Link cur = end.next; cur != end; )
        {
            Link nxt = cur.next;

            Object curObj = cur.get();
            if (curObj == null)
            {
                Link prv = cur.prev;
                prv.next = nxt;
                nxt.prev = prv;
            }

            else
            {
                aBlock.run(curObj);
            }           

            cur = nxt;
        }
    }
}
