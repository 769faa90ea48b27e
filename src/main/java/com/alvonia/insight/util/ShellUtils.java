/*
 * Returns text as arrays of lines: readFileLines reads a file, and runShellCommand runs a command
 * and keeps its standard output. Both log exceptions under TAG and return what was gathered before
 * the failure.
 */
package com.alvonia.insight.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class ShellUtils {

    private static final String TAG = "f";

    /**
     * RandomAccessFile.readLine maps each byte to one char, so multi-byte text is not decoded; a
     * missing file yields an empty array.
     */
    public static String[] readFileLines(String path) {

        ArrayList<String> inputLines = new ArrayList<>();

        try {
            RandomAccessFile reader = new RandomAccessFile(path, "r");

            String line;

            while(true) {
                line = reader.readLine();

                if(line == null)
                    break;

                inputLines.add(line);
            }

            reader.close();

        } catch (Exception e) {
            Log.d(TAG, "cat: "+ e.toString());
        }

        return inputLines.toArray(new String[inputLines.size()]);
    }

    public static String[] runShellCommand(String command) {

        StringBuffer shellResult = new StringBuffer();

        try {
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));

            boolean first = true;

            String line;
            while((line = stdout.readLine()) != null) {
                if(!first) {
                    shellResult.append("\n");
                }
                first = false;
                shellResult.append(line);
            }

            stdout.close();
            process.waitFor();
        } catch (Exception e) {
            Log.d(TAG, "shellResult: "+ e.toString());
        }

        // Output lines are joined with \n and split again; with no output, splitting the empty
        // string returns one empty element, not an empty array.
        return shellResult.toString().split("\\n");

    }
}
