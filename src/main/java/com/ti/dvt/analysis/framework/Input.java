/*
 * Common type of both $Input kinds, so InputPoint can dispose whichever one it holds.
 */
package com.ti.dvt.analysis.framework;

interface Input
{
    public void dispose();
}
