/*
 * Sorts a reducer's document values by doc id. When fewer than MAX_CACHE values arrive, they are
 * held in a TreeMap. Otherwise they are spilled as text lines to a temp file under the job's local
 * dir, ordered by the system sort command, and streamed back. A static counter limits concurrent
 * sorts: sort() takes a slot and gives it back on the in-memory path, while on the file path
 * FileIterator gives it back at end of file or on a read error. The file path runs writeData, then
 * sort, then rm of the unsorted file, and helper threads drain the child's error output and post
 * status while it runs.
 */
package com.velronex.management.manas.indexer.hadoop.util;

import com.velronex.management.manas.indexer.hadoop.io.DocInstancePayloadWritable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.mapreduce.Reducer;

/**
 * OS Sort using batched files as cache
 * <p/>
 * Used for when too many items in values to sort.
 */
public class OSSortValueSorter implements ValueSorter {

    protected String workingDir;
    protected String currentFilePath;
    protected Reducer.Context context;
    /**
     * Shared by every instance in the JVM; changed only through the synchronized incr and decr,
     * and read without a lock by the wait loop in sort, hence volatile.
     */
    protected static volatile int callCount = 0;
    /**
     * Values kept in memory; once this many have been read, everything goes to a file instead.
     */
    protected static int MAX_CACHE = 100000;
    protected static int MAX_TOTAL = 300000000; //past this number sorting will fail
    /**
     * Reset by each writeData call and shown in the reporter's status text.
     */
    protected int numItems = 0;

    @Override
    public Iterator<DocInstancePayloadWritable> sort(Iterator<DocInstancePayloadWritable> iterator, Reducer.Context context) throws Exception {
        // Polls every 100 ms until no more than 1000 sorts hold a slot; the check and the
        // following incr are separate steps.
        while (callCount > 1000) {
            Thread.sleep(100);
        }
        this.context = context;
        incr();
        workingDir = context.getConfiguration().get("job.local.dir");
        Map<Long, DocInstancePayloadWritable> cacheMap = writeData(iterator);
        // A non-null map means every value fit in memory, already ordered by id, so no file was
        // written.
        if (cacheMap != null) {
            decr();
            return cacheMap.values().iterator();
        }
        // currentFilePath was set by getWriter inside writeData; the sorted output goes to that
        // path plus "-s", and the unsorted input is deleted after.
        sort(currentFilePath);
        rm(currentFilePath);
        return new FileIterator(currentFilePath + "-s", "utf-8");
    }

    protected static synchronized void incr() {
        callCount++;
    }

    protected static synchronized void decr() {
        callCount--;
    }

    protected void sort(String file) throws Exception {
        // -k1 -n orders lines numerically by their first field, -S1024m sets sort's memory buffer,
        // and -o names the output file.
        String exec = "sort -k1 -n -S1024m -o " + file + "-s " + file;
        Process process = Runtime.getRuntime().exec(exec);
        int exit_code = 0;
        context.setStatus("Sort[" + exec + "]  running time [" + 0 + "] ms" + "   [" + file + "]");
        SortThread sthread = new SortThread();
        ReporterThread rthread = new ReporterThread();
        try {
            sthread.process = process;
            sthread.start();
            Running running = new Running();
            running.isRunning = true;
            rthread = new ReporterThread();
            rthread.exec = exec;
            rthread.file = file;
            rthread.running = running;
            rthread.start();
            // Standard output is drained here and standard error on SortThread, so neither pipe
            // can fill and stall the child.
            logStream(process.getInputStream());
            exit_code = process.waitFor();
            sthread.finish();
            rthread.finish();
            while (sthread.isAlive()) {
                Thread.sleep(10);
            }
            if (rthread != null) {
                rthread.finish();
                while (rthread.isAlive()) {
                    Thread.sleep(10);
                }
            }
            sthread = null;
            rthread = null;
            // A failed sort surfaces as an IOException after both helper threads have stopped.
            if (exit_code != 0) {
                throw new IOException("Task process exit with nonzero status of " +
                        exit_code + ".");
            }
        } catch (InterruptedException e) {
            rthread.finish();
            throw new IOException(e.toString());
        } finally {
            process.destroy();
        }
    }

    /**
     * Reads 512-byte chunks until end of stream, prints them using the platform charset, and
     * always closes the stream; read errors are printed, not thrown.
     */
    public void logStream(InputStream output) {
        try {
            byte[] buf = new byte[512];
            int n = 0;
            while ((n = output.read(buf, 0, buf.length)) != -1) {
                String st = new String(buf, 0, n);
                System.out.println(st);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                output.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Runs rm -rf on the path, draining stderr on a throwaway thread and stdout here, and treats a
     * nonzero exit as an IOException.
     */
    protected void rm(String file) throws Exception {
        String exec = "rm -rf " + file;
        int exit_code = 0;
        Process process = Runtime.getRuntime().exec(exec);
        try {
            new Thread() {
                public void run() {
                    logStream(process.getErrorStream());
                }
            }.start();
            logStream(process.getInputStream());

            exit_code = process.waitFor();
            if (exit_code != 0) {
                throw new IOException("Task process exit with nonzero status of " +
                        exit_code + ".");
            }
        } catch (InterruptedException e) {
            throw new IOException(e.toString());
        } finally {
            process.destroy();
        }
    }

    /**
     * Collects data until too much to hold in cache, then writes the rest to a flat file
     */
    protected Map<Long, DocInstancePayloadWritable> writeData(Iterator<DocInstancePayloadWritable> iter) throws Exception {
        // TreeMap keyed by doc id gives ascending iteration; a repeated id replaces the earlier
        // value, so duplicates count toward numItems but keep one entry.
        Map<Long, DocInstancePayloadWritable> cacheMap = new TreeMap<Long, DocInstancePayloadWritable>();
        numItems = 0;
        while (iter.hasNext()) {
            // Cloned because a Hadoop reducer's value iterator may reuse one instance across
            // calls.
            DocInstancePayloadWritable doc = (DocInstancePayloadWritable) iter.next().clone();
            long id = doc.getDocId();
            cacheMap.put(id, doc);
            // With 99,999 values the loop ends naturally at numItems 99,999 and the map is
            // returned; with 100,000 or more, numItems reaches at least 100,000 and the file path
            // is taken.
            if (++numItems > MAX_CACHE) {
                break;
            }
        }
        if (numItems < MAX_CACHE) {
            //Wahoo got all items << no flat file needed
            return cacheMap;
        }
        //ELSE: not enough space in cache write rest to flat file
        BufferedWriter writer = getWriter(workingDir, "utf-8");
        // Cached values go out first in id order, then the rest of the input unsorted; the
        // external sort orders them all.
        Iterator<DocInstancePayloadWritable>
                iterCache = cacheMap.values().iterator();
        while (iterCache.hasNext()) {
            String line = iterCache.next().toString();
            writer.write(line);
            writer.newLine();
        }
        cacheMap = null; //release cache
        boolean overMax = false;
        while (iter.hasNext()) {
            String line = iter.next().toString();
            writer.write(line);
            writer.newLine();
            // Past MAX_TOTAL values the method throws rather than sort.
            if (++numItems > MAX_TOTAL) {
                overMax = true; // dont want to sort
                throw new IOException("Too Many Items to Sort in OSSorter!!.");
            }
            // Reports progress every 100,000 values.
            if (numItems % 100000 == 0) {
                context.setStatus("OSSortValueSorter-in copy:[" + numItems + "] copied");
            }
        }
        writer.flush();
        writer.close();
        if (overMax) {
            System.out.println("OVER MAX");
            rm(currentFilePath); //TOO big
            cacheMap = new TreeMap<Long, DocInstancePayloadWritable>();
        }
        // On the normal file path this is null, which tells sort() to run the external sort.
        return cacheMap;
    }

    protected BufferedWriter getWriter(String dir, String inEnc) throws Exception {
        try {
            File d = new File(dir);
            // Creates the temp file with prefix "osSort" and suffix "txt" in the working dir; its
            // path is kept for the later sort and rm calls.
            File outFile = File.createTempFile("osSort", "txt", d);
            currentFilePath = outFile.getAbsolutePath();
            System.out.println("Writing to:" + currentFilePath);
            OutputStreamWriter dataStreamWriter = new OutputStreamWriter(new FileOutputStream(outFile), inEnc);
            BufferedWriter outBufWriter = new BufferedWriter(dataStreamWriter);
            return outBufWriter;

        } catch (IOException ioe) {
            ioe.printStackTrace();
            System.out.println("Dir invalid:" + dir);
            throw new Exception(dir, ioe);
        }
    }

    /**
     * hasNext does the actual read into curLine, so each next must follow exactly one hasNext;
     * calling hasNext twice skips a line.
     */
    public class FileIterator implements Iterator<DocInstancePayloadWritable> {

        BufferedReader inBufReader;
        String curLine = null;
        String file;

        public FileIterator(String fileName, String inEnc) throws Exception {
            file = fileName;
            InputStreamReader dataStreamReader = new InputStreamReader(new FileInputStream(new File(fileName)), inEnc);
            inBufReader = new BufferedReader(dataStreamReader);
        }

        @Override
        public boolean hasNext() {
            // After the end, or an error, the reader is closed and the slot released once.
            if (inBufReader == null)
                return false;
            try {
                curLine = inBufReader.readLine();
                if (curLine != null) {
                    return true;
                } else {
                    System.out.println("Reading temp sorted file: is NULL");
                    inBufReader.close();
                    // At end of file the sorted file is deleted before the slot is released.
                    rm(file);
                    decr();
                    inBufReader = null;
                    return false;
                }
            } catch (Exception e) {
                // On a read error the reader is closed and the slot released, but the file is not
                // deleted.
                try {
                    inBufReader.close();
                    decr();
                    inBufReader = null;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public DocInstancePayloadWritable next() {
            // Parses the line read by the preceding hasNext.
            return DocInstancePayloadWritable.fromString(curLine);
        }

        @Override
        public void remove() {
        }
    }


    /**
     * Stop flag shared between sort() and ReporterThread; volatile so the reporter's loop sees the
     * change.
     */
    public class Running {
        public volatile boolean isRunning;
    }

    /**
     * Drains the sort process's error stream and ends when that stream closes; sort() waits on
     * isAlive rather than on finish, which does nothing.
     */
    public class SortThread extends Thread {

        public Process process;

        public void run() {
            logStream(process.getErrorStream());
        }

        public void finish() throws Exception {
        }

    }

    public class ReporterThread extends Thread {

        public Running running;
        public String exec;
        public String file;

        public void finish() {
            running.isRunning = false;
        }

        public void run() {
            long start = System.currentTimeMillis();
            boolean oneRun = false;
            int count =0;
            while (true) {
                try {
                    // The first pass skips the sleep; after that each pass sleeps 10 ms, so status
                    // is posted about once per 100 passes, roughly every second.
                    while (running.isRunning) {
                        count++;
                        if (oneRun) {
                            Thread.sleep(10);
                        }
                        if (count % 100 ==0) {
                            long time = System.currentTimeMillis() - start;
                            context.setStatus("Sort[" + exec + "]  running time [" + time + "] ms " + oneRun + "   [" + file + "] num:" + numItems);
                        }
                        oneRun = true;
                    }
                    long time = System.currentTimeMillis() - start;
                    context.setStatus("Sort exit[" + exec + "]  running time [" + time + "] ms " + oneRun + "   [" + file + "] num:" + numItems);
                    // Returning ends the outer loop; an exception such as an interrupt during
                    // sleep is printed and the inner loop restarts with the original start time.
                    return;  //done
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
