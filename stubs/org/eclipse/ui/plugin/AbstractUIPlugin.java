/*
 * Stand-in for the IDE workbench: the base of a UI plug-in's bundle activator. The host starts and
 * stops it; the workbench behind it is PlatformUI's.
 */
package org.eclipse.ui.plugin;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public abstract class AbstractUIPlugin implements BundleActivator
{
    @Override
    public void start(BundleContext context) throws Exception
    {
    }

    @Override
    public void stop(BundleContext context) throws Exception
    {
    }
}
