/*
 * Stand-in for the DVT disk space monitor: every second it compares the free space of the
 * workspace DVT folder with the threshold in bytes of the property dvt.diskspace.threshold
 * (100 MB by default) and, when the space runs low, calls the registered listeners once.
 */
package com.ti.util.diskspacemonitor;

import com.ti.dvt.util.install.Install;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiskSpaceMonitor
{
    public interface IListener
    {
        void onLowDiskSpace();
    }

    private static DiskSpaceMonitor instance;

    private final List<IListener> listeners = new CopyOnWriteArrayList<IListener>();

    private boolean low;

    private DiskSpaceMonitor()
    {
        new Timer("DiskSpaceMonitor", true).schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                check();
            }
        }, 1000, 1000);
    }

    public static synchronized DiskSpaceMonitor getInstance()
    {
        if (instance == null)
        {
            instance = new DiskSpaceMonitor();
        }
        return instance;
    }

    public void registerStopAllAFsListener(IListener listener)
    {
        listeners.add(listener);
    }

    private void check()
    {
        File workspace = new File(Install.getWorkspaceDVTDirectory());
        while (!workspace.exists() && workspace.getParentFile() != null)
        {
            workspace = workspace.getParentFile(); // not made yet: its disk is the parent's
        }
        long threshold = Long.getLong("dvt.diskspace.threshold", 100L * 1024 * 1024);
        boolean nowLow = workspace.getUsableSpace() < threshold;
        if (nowLow && !low)
        {
            for (IListener listener : listeners)
            {
                listener.onLowDiskSpace();
            }
        }
        low = nowLow;
    }
}
