/*
 * Stand-in for the DVT views: a connection from a data source (a buffer's name) to a target (a
 * pane id).
 */
package com.ti.dvt.ui.views;

public interface IConnection
{
    Object getSource();

    Object getTarget();
}
