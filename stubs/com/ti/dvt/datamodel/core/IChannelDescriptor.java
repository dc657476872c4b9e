/*
 * Stand-in for the DVT data model's record format: the names of a record's fields.
 */
package com.ti.dvt.datamodel.core;

public interface IChannelDescriptor
{
    int fieldCount();

    String fieldName(int index);

    /** A format naming the given fields. */
    static IChannelDescriptor of(final String... names)
    {
        return new IChannelDescriptor()
        {
            @Override
            public int fieldCount()
            {
                return names.length;
            }

            @Override
            public String fieldName(int index)
            {
                return names[index];
            }
        };
    }
}
