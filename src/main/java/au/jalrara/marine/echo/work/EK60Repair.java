/*
 * Copies the length-framed telegrams of an EK60 file, where each telegram is framed by a four-byte
 * little-endian length before and after it. Copying ends at the first length that is impossible or
 * that cannot be read in full.
 */
package au.jalrara.marine.echo.work;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Copies the length-framed telegrams of an EK60 .raw file to a new
 * file, stopping at the first incomplete telegram.
 */
public class EK60Repair {
    public static void usage() {
        System.out.println("usage java "+EK60Repair.class.getCanonicalName()+" src dest");
        System.out.println(" or   java -jar ek60repair.jar src dest");
    }
    public static void main(String[] args) {
        if (args.length != 2) {
            usage();
            System.exit(0);
        }
        File src = new File(args[0]);
        File dst = new File(args[1]);
        if (!src.isFile()) {
            System.out.println("File not found: "+src.getAbsolutePath());
            System.exit(1);
        }
        // Refuses to overwrite an existing destination; the exit codes 1 and 2 distinguish a
        // missing source from an existing destination.
        if (dst.isFile()) {
            System.out.println("File already exists: "+dst.getAbsolutePath());
            System.exit(2);
        }
        try {
            FileInputStream in = new FileInputStream(src);
            OutputStream out = new BufferedOutputStream(new FileOutputStream(dst));
            byte[] len = new byte[4];
            try  {
                while (4 == in.read(len)) {
                    // Little-endian assembly: for example, the bytes 0x10 0x01 0x00 0x00 give 16 +
                    // 256 = 272.
                    int length = (len[0]&0xff) + ((len[1]&0xff)<<8) + ((len[2]&0xff)<<16) + ((len[3]&0xff)<<24);
                    // A negative length, meaning the top bit was set, or one larger than the whole
                    // file means the framing is lost, so copying stops.
                    if (length < 0 || length > src.length()) break;
                    byte[] telegram = new byte[length];
                    // A short read, as at the end of a truncated file, drops the partial telegram
                    // and ends the copy.
                    if (length != in.read(telegram)) break;
                    out.write(len);
                    out.write(telegram);
                    // The leading length is written again as the trailer, so the output is always
                    // consistently framed, whatever trailer the source has.
                    out.write(len);
                    // The source trailer is read only after the telegram has been written; a
                    // mismatch is reported but copying continues.
                    if (4 != in.read(len)) break;
                    if (length != (len[0]&0xff) + ((len[1]&0xff)<<8) + ((len[2]&0xff)<<16) + ((len[3]&0xff)<<24)) {
                        System.err.println("length error "+length);
                    }
                }
            }
            catch (EOFException e) {}
            
            out.close();
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
