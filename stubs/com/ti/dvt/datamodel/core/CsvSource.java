/*
 * Stand-in for the source that reads a data provider's data from the target: it reads the rows
 * of a CSV file instead. The first row names the fields; reset() rewinds it. Without a file it is
 * an empty source, the placeholder that an analysis feature's $Input tap is fed by in its library.
 */
package com.ti.dvt.datamodel.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CsvSource extends Source
{
    private File file;

    private String[] fieldNames;

    private List<Object[]> rows;

    private int position;

    public void setFile(File file)
    {
        this.file = file;
        this.rows = null;
    }

    @Override
    public void configure(DataModel model) throws DataModel.ConfigurationException
    {
        try
        {
            load();
        }
        catch (IOException e)
        {
            throw new DataModel.ConfigurationException(getName() + ": cannot read " + file, e);
        }
    }

    private synchronized void load() throws IOException
    {
        if (rows != null)
        {
            return;
        }
        List<Object[]> loaded = new ArrayList<Object[]>();
        if (file != null)
        {
            for (String line : Files.readAllLines(file.toPath()))
            {
                if (line.trim().isEmpty())
                {
                    continue;
                }
                String[] values = line.split(",");
                for (int i = 0; i < values.length; i++)
                {
                    values[i] = values[i].trim();
                }
                if (fieldNames == null)
                {
                    fieldNames = values;
                }
                else
                {
                    loaded.add(Arrays.copyOf(values, fieldNames.length, Object[].class));
                }
            }
        }
        rows = loaded;
    }

    @Override
    protected synchronized Object[] next()
    {
        if (rows == null || position >= rows.size())
        {
            return null;
        }
        return rows.get(position++);
    }

    @Override
    public synchronized void reset()
    {
        position = 0;
    }

    @Override
    public synchronized IChannelDescriptor getFormat()
    {
        return fieldNames == null ? null : IChannelDescriptor.of(fieldNames);
    }
}
