package au.jalrara.marine.echo.data.echo;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;

/**
 * EKMenu defines an echo-sounder menu item.
 */
public class EKMenu
 {
   /** Menu item */
   protected String menu_;
   /** Menu item is parameterised ? */
   protected boolean parametised_;

   /**
    *  read echo-sounder menu item from DataInput.
    */
   public static EKMenu read(DataInput in) throws IOException {
     int p = in.readInt();
     int len = in.readInt();
     // Oversized length: take the length from the top byte
     if( len > Short.MAX_VALUE ) len = len >> 24 ;
     if( len < 0 ) {
         throw new IOException("EKMenu string length is negative: " + len);
         }
     byte[] buffer = readBytes(in, len);
     return new EKMenu(new String(buffer),(p != 0));
     }

   /**
    *  Read len bytes from DataInput, growing the buffer as data arrives.
    */
   private static byte[] readBytes(DataInput in, int len) throws IOException {
     // Callers must check len is not negative before calling.
     byte[] chunk = new byte[Math.min(len, 8192)];
     ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
     int remaining = len;
     while( remaining > 0 ) {
         int n = Math.min(remaining, chunk.length);
         in.readFully(chunk, 0, n);
         out.write(chunk, 0, n);
         remaining -= n;
         }
     return out.toByteArray();
     }

   /**
    *  Construct menu item.
    */
   public EKMenu(String menu,boolean parametised) {
     menu_ = menu;
     parametised_ = parametised;
     }

   /**
    *  Return menu item as a String.
    */
   public String toString(){ return menu_; }

   /**
    *  Return menu item as String - takes account of parameterisation.
    */
   public String toString(int p) {
     // Parameterised menu items get the parameter number appended, e.g. "Channel" and 2 give
     // "Channel2".
     if( parametised_ ) return menu_ + p;
     else return menu_;
   }
}
