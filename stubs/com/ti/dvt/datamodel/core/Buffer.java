/*
 * Stand-in for the DVT data model's buffer: a sink that stores the records it receives and tells
 * its listeners of every discontinuity.
 */
package com.ti.dvt.datamodel.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Buffer extends Sink implements IBuffer
{
    private final List<Object[]> records = new ArrayList<Object[]>();

    private final List<IDiscontinuityEvent> listeners = new CopyOnWriteArrayList<IDiscontinuityEvent>();

    private volatile boolean endOfData;

    /** A copy of the records stored so far. */
    public synchronized List<Object[]> getRecords()
    {
        return new ArrayList<Object[]>(records);
    }

    @Override
    protected synchronized void onRecord(Object[] record)
    {
        if (records.isEmpty())
        {
            getFormat(); // keep the format while the input may be cut later
        }
        records.add(record);
    }

    @Override
    protected void onDiscontinuity(String message)
    {
        if (message.equals("End of Data"))
        {
            endOfData = true;
        }
        for (IDiscontinuityEvent listener : listeners)
        {
            listener.onDiscontinuity(message);
        }
    }

    @Override
    public synchronized void reset()
    {
        records.clear();
        endOfData = false;
    }

    @Override
    public void addDiscontinuityEventListener(IDiscontinuityEvent listener)
    {
        listeners.add(listener);
    }

    @Override
    public void removeDiscontinuityEventListener(IDiscontinuityEvent listener)
    {
        listeners.remove(listener);
    }

    @Override
    public boolean isEndOfData()
    {
        return endOfData;
    }
}
