/*
 * Stand-in for the DVT data model's buffer interface: stored records, their format and the end
 * of data.
 */
package com.ti.dvt.datamodel.core;

public interface IBuffer
{
    /** Told of a break in the data, such as "End of Data" or "Request Complete". */
    interface IDiscontinuityEvent
    {
        void onDiscontinuity(String message);
    }

    void addDiscontinuityEventListener(IDiscontinuityEvent listener);

    void removeDiscontinuityEventListener(IDiscontinuityEvent listener);

    boolean isEndOfData();

    IChannelDescriptor getFormat();
}
