/*
 * Stand-in for the IDE workbench: a view part, as the host's page holds it.
 */
package org.eclipse.ui;

public interface IViewPart
{
}
