/*
 * Command-line dump of a Hadoop SequenceFile on the local file system. main passes an input and an
 * output path to read, which prints the file's metadata entries, then reopens the file to print
 * every key-value pair and write each as a tab-separated line to the output file. Key and value
 * objects are created by reflection from the class names in the file header, so those classes must
 * be on the classpath and have public no-arg constructors.
 */
package com.velronex.management.manas.indexer.hadoop.io;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

public class SequenceFileReaderCli {

    /**
     * Checked exceptions are printed rather than thrown, so this returns normally even when the
     * input is missing or a class cannot be loaded.
     */
    public static void read(String input, String output) {

        try {
            // getLocal resolves both paths on the local file system, whatever default file system
            // the configuration names.
            FileSystem fs = FileSystem.getLocal(new Configuration());

            Path p = new Path(input);

            SequenceFile.Metadata meta = readMetadata(fs, p);
            Map<Text,Text> metaData = meta.getMetadata();
            for (Map.Entry<Text,Text> e : metaData.entrySet()) {
                System.out.println(""+e.getKey()+" -> "+e.getValue());
            }


            dumpFile(fs, p, output);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static SequenceFile.Metadata readMetadata(FileSystem fs, Path file) throws IOException {
        Configuration configuration = new Configuration();

        SequenceFile.Reader reader = new SequenceFile.Reader(fs,file, fs.getConf());

        SequenceFile.Metadata meta = reader.getMetadata();


        reader.close();
        return meta;
    }

    private static void dumpFile(FileSystem fs, Path file, String output) throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException {


        SequenceFile.Reader reader = new SequenceFile.Reader(fs, file, fs.getConf());
        Writable k = (Writable) Class.forName(reader.getKeyClassName()).newInstance();
        Writable v = (Writable) Class.forName(reader.getValueClassName()).newInstance();

        System.out.println("KeyClasa:"+reader.getKeyClassName());
        System.out.println("ValueClass:"+reader.getValueClassName());


        // FileWriter replaces any existing output file and encodes with the platform default
        // charset.
        BufferedWriter writer = new BufferedWriter(new FileWriter(output));

        // The same k and v objects are refilled by each next call, so every line shows only the
        // current record, as rendered by each class's toString.
        while (reader.next(k, v)) {
            System.out.println(k.toString()+" -> "+v.toString());
            writer.write(k.toString()+"\t"+v.toString()+"\n");

        }

        writer.close();
        reader.close();
    }

    /**
     * args[0] is the input file and args[1] the output file. Fewer than two arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) {

        read(args[0], args[1]);
    }

}
