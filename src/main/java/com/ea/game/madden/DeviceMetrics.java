/*
 * initCpuMetrics must run before the CPU getters, which only return fields it fills; the memory
 * getters instead reread /proc/meminfo on every call, so they need no setup and stay current. Each
 * reader closes its file through try-with-resources and swallows read and parse failures, which
 * leave a value at its reset or make it 0.
 */
package com.ea.game.madden;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * CPU and memory facts read from /proc/cpuinfo, /proc/meminfo and cpu0's cpufreq files. Every
 * value is 0 (NEON false) where its file or line is absent.
 */
public class DeviceMetrics
{
    /**
     * Only cpu0 is read, so the frequency limits describe that first core alone.
     */
    private static final String CPUFREQ_PATH = "/sys/devices/system/cpu/cpu0/cpufreq/";

    private static int mNumCpuCores = 0;
    private static float mCPUBogoMips = 0;
    private static boolean mNeonSupported = false;
    private static long mCPUFrequencyMaxInKHz = 0;
    private static long mCPUFrequencyMinInKHz = 0;

    public static void initCpuMetrics()
    {
        // Reset first so that a second call recounts cores instead of adding to the earlier count.
        mNumCpuCores = 0;
        mCPUBogoMips = 0;
        mNeonSupported = false;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo")))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Lines without a colon, such as the blank lines between processor blocks, are
                // skipped.
                int colon = line.indexOf(':');
                if (colon < 0)
                {
                    continue;
                }
                String key = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (key.equals("processor"))
                {
                    // One "processor" line appears per core, so entries 0 to 7 give a count of 8.
                    mNumCpuCores++;
                }
                else if (key.equalsIgnoreCase("bogomips") && mCPUBogoMips == 0)
                {
                    // Only the first bogomips value is kept, though each core block may repeat it;
                    // a value that fails to parse leaves the loop through the catch, so later
                    // lines, including Features, go unread.
                    mCPUBogoMips = Float.parseFloat(value);
                }
                else if (key.equals("Features"))
                {
                    // 32-bit Arm lists "neon"; 64-bit Arm has it as Advanced SIMD, "asimd".
                    for (String feature : value.split("\\s+"))
                    {
                        if (feature.equals("neon") || feature.equals("asimd"))
                        {
                            mNeonSupported = true;
                        }
                    }
                }
            }
        }
        catch (IOException | NumberFormatException e)
        {
        }
        // Read after the try, so a cpuinfo failure still leaves the frequency limits filled.
        mCPUFrequencyMaxInKHz = readLong(CPUFREQ_PATH + "cpuinfo_max_freq");
        mCPUFrequencyMinInKHz = readLong(CPUFREQ_PATH + "cpuinfo_min_freq");
    }

    public static boolean isNeonSupported() { return mNeonSupported; }
    public static int getNumCpuCores() { return mNumCpuCores; }
    public static float getCPUBogoMips() { return mCPUBogoMips; }
    public static long getCPUFrequencyMaxInKHz() { return mCPUFrequencyMaxInKHz; }
    public static long getCPUFrequencyMinInKHz() { return mCPUFrequencyMinInKHz; }
    public static long getTotalMemoryInKB() { return readMemInfo("MemTotal"); }
    public static long getFreeMemoryInKB() { return readMemInfo("MemFree"); }

    private static long readMemInfo(String name)
    {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo")))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                // e.g. "MemTotal:       16309784 kB"
                if (line.startsWith(name + ":"))
                {
                    // For "MemTotal:       16309784 kB" the text after "MemTotal:" loses its "kB"
                    // and spaces, leaving 16309784.
                    return Long.parseLong(line.substring(name.length() + 1).replace("kB", "").trim());
                }
            }
        }
        catch (IOException | NumberFormatException e)
        {
        }
        return 0;
    }

    private static long readLong(String path)
    {
        try (BufferedReader reader = new BufferedReader(new FileReader(path)))
        {
            // An empty file makes readLine return null, and the NullPointerException from trim is
            // caught as 0.
            return Long.parseLong(reader.readLine().trim());
        }
        catch (IOException | NumberFormatException | NullPointerException e)
        {
            return 0;
        }
    }
}
