/*
 * Stand-in for the DVT prototyping source that reads another buffer: it sends the records of the
 * buffer named by setSourceBuffer, in the model it was configured with, keeping only the selected
 * fields (all when null). With auto update on it keeps passing on the records that reach that
 * buffer later, until the buffer's end of data.
 */
package com.ti.dvt.datamodel.analysis.prototyping;

import com.ti.dvt.datamodel.core.Buffer;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.Source;

import java.util.List;

public class BufferDataSource extends Source
{
    private DataModel model;

    private volatile String sourceBufferName;

    private String[] selectedFields;

    private volatile boolean autoUpdate;

    private int position;

    @Override
    public void configure(DataModel model) throws DataModel.ConfigurationException
    {
        this.model = model;
    }

    public void setSourceBuffer(String bufferName, String[] selectedFields)
    {
        this.sourceBufferName = bufferName;
        this.selectedFields = selectedFields;
    }

    public void setAutoUpdate(boolean autoUpdate)
    {
        this.autoUpdate = autoUpdate;
    }

    /** Lets go of the source buffer: nothing more is read from it. */
    public void disconnectSourceBuffer()
    {
        sourceBufferName = null;
        setFlow(false);
    }

    private Buffer getSourceBuffer()
    {
        String name = sourceBufferName;
        return (model == null || name == null) ? null : (Buffer) model.findProcessorByName(name);
    }

    @Override
    protected Object[] next() throws InterruptedException
    {
        while (true)
        {
            Buffer buffer = getSourceBuffer();
            if (buffer == null)
            {
                return null;
            }
            boolean endOfData = buffer.isEndOfData(); // read first: then the records below are all there are
            synchronized (this)
            {
                List<Object[]> records = buffer.getRecords();
                if (position < records.size())
                {
                    return select(buffer.getFormat(), records.get(position++));
                }
            }
            if (!autoUpdate || endOfData)
            {
                return null;
            }
            Thread.sleep(10);
        }
    }

    private Object[] select(IChannelDescriptor format, Object[] record)
    {
        if (selectedFields == null || format == null)
        {
            return record;
        }
        Object[] selected = new Object[selectedFields.length];
        for (int i = 0; i < selectedFields.length; i++)
        {
            for (int j = 0; j < format.fieldCount(); j++)
            {
                if (format.fieldName(j).equals(selectedFields[i]))
                {
                    selected[i] = record[j];
                }
            }
        }
        return selected;
    }

    @Override
    public synchronized void reset()
    {
        position = 0;
    }

    @Override
    public IChannelDescriptor getFormat()
    {
        Buffer buffer = getSourceBuffer();
        IChannelDescriptor format = buffer == null ? null : buffer.getFormat();
        if (selectedFields == null)
        {
            return format;
        }
        return IChannelDescriptor.of(selectedFields);
    }
}
