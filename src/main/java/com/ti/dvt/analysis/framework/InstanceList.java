package com.ti.dvt.analysis.framework;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * class to manage (generate available) unique instance names.
 * 
 */
public class InstanceList
{

    /**
     * Maps a base name to its instance numbers in use. 0 stands for the bare name with no suffix.
     */
    private final HashMap<String, ArrayList<Integer>> instanceList = new HashMap<String, ArrayList<Integer>>();

    /**
     * Return an available instance number for the given name. Returns '0'
     * indicates no instance number for the first instance. 1, 2, ... are
     * returned for instances after the first instance.
     * 
     * @param instanceName Generate an instance number for this name
     * @return the instance number
     */
    public synchronized int addInstance(String instanceName)
    {
        if (!instanceList.containsKey(instanceName))
        {
            instanceList.put(instanceName, new ArrayList<Integer>());
        }

        ArrayList<Integer> instanceNums = instanceList.get(instanceName);
        // The lowest free number is reused, so gaps left by removals fill first. With {0, 1, 3} in
        // use this returns 2.
        int instanceNumInt = findLowestUnassignedInstanceNumber(instanceNums);
        instanceNums.add(instanceNumInt);
        return instanceNumInt;
    }

    /**
     * Get next available instance name for the given instance name.
     * 
     * @param instanceName Generate an instance name for this name
     * @return the next available instance name
     */
    public synchronized String addInstanceName(String instanceName)
    {
        int instance = addInstance(instanceName);
        // The first "Graph" keeps its name, the second becomes "Graph.1".
        if (instance > 0)
        {
            return instanceName + "." + instance;
        }
        else
        {
            return instanceName;
        }
    }

    /**
     * Remove a instance name. No error is reported if the instance name is not
     * currently in the list.
     * 
     * @param instanceName the name of the instance to remove
     */
    public synchronized void removeInstanceName(String instanceName)
    {
        if (instanceName == null)
        {
            return;
        }

        String name;
        int instance;
        // Splits at the last dot. "a.b.2" gives name "a.b" and instance 2. "a.b" gives ("a.b", 0)
        // because "b" is not a number, as does a trailing dot.
        int dotIndex = instanceName.lastIndexOf(".");
        if (dotIndex == -1)
        {
            instance = 0;
            name = instanceName;
        }
        else
        {
            String numberString = instanceName.substring(dotIndex + 1);
            try
            {
                instance = Integer.valueOf(numberString);
                name = instanceName.substring(0, dotIndex);
            }
            catch (NumberFormatException nfe)
            {
                instance = 0;
                name = instanceName;
            }
        }

        removeInstance(name, instance);
    }

    /**
     * Remove an instance number for a name. No error is reported if the
     * instance is not currently in the list.
     * 
     * @param name the name of the instance to remove
     * @param instanceNumberToRemove the instance number to remove
     */
    public synchronized void removeInstance(String name,
            int instanceNumberToRemove)
    {
        ArrayList<Integer> instanceNums = instanceList.get(name);
        if (instanceNums == null) { return; }

        Integer foundInstanceNumber = null;
        for (Integer num : instanceNums)
        {
            // num is unboxed here, so values are compared, not Integer references.
            if (num == instanceNumberToRemove)
            {
                foundInstanceNumber = num;
                break;
            }
        }

        if (foundInstanceNumber != null)
        {
            // Passing the Integer object selects remove(Object). An int argument would remove by
            // index instead.
            instanceNums.remove(foundInstanceNumber);
        }
    }
    
    private int findLowestUnassignedInstanceNumber(ArrayList<Integer> numbers)
    {        
        if (numbers.size() > 0)
        {
            Integer[] takenNumbers = new Integer[numbers.size()];
            numbers.toArray(takenNumbers);
            Arrays.sort(takenNumbers);
            int lowestNum = 0;
            for (lowestNum = 0; lowestNum < takenNumbers.length; lowestNum++)
            {
                // In the sorted array, the first index whose value exceeds it marks a gap. For [0,
                // 1, 3], index 2 holds 3, so 2 is returned. If there is no gap, the result is the
                // array length.
                if (takenNumbers[lowestNum] > lowestNum) { return lowestNum; }
            }
            return takenNumbers.length;
        }
        else
        {
            return 0;
        }
    }
}
