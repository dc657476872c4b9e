/*
 * Stand-in for the DVT solution manager: creates solutions; unless several are allowed, a new
 * solution closes the one before.
 */
package com.ti.dvt.datamodel.solution;

import java.io.File;
import java.util.ArrayList;

public class SolutionManager
{
    private static final SolutionManager DEFAULT = new SolutionManager();

    private final ArrayList<Solution> solutions = new ArrayList<Solution>();

    private boolean allowMultiple;

    public static SolutionManager getDefault()
    {
        return DEFAULT;
    }

    public synchronized void setAllowMultiple(boolean allowMultiple)
    {
        this.allowMultiple = allowMultiple;
    }

    /** Makes the folder and a solution in it; null when the folder cannot be made. */
    public Solution createSolution(String path)
    {
        File folder = new File(path);
        if (!folder.isDirectory() && !folder.mkdirs())
        {
            return null;
        }
        ArrayList<Solution> before;
        synchronized (this)
        {
            before = allowMultiple ? new ArrayList<Solution>() : new ArrayList<Solution>(solutions);
        }
        for (Solution solution : before)
        {
            solution.close();
        }
        Solution solution = new Solution(folder.getAbsolutePath());
        synchronized (this)
        {
            solutions.add(solution);
        }
        return solution;
    }

    synchronized void remove(Solution solution)
    {
        solutions.remove(solution);
    }
}
