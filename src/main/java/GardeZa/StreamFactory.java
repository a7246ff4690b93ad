/*
 * Picks a StreamWrapper for a stream object or a file path by direction: BufferedReadStream for
 * reading and OutputStreamSink for writing. A mode of -1 selects the constructor without a mode.
 */
package GardeZa;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamFactory {

   public static StreamWrapper wrap( Object handle, boolean writing ) {
      return wrap( handle, writing, -1 );
   }

   public static StreamWrapper wrap( Object handle, boolean writing,
      int mode ) {
      if( handle == null ) {
         return null;
      }

      // An existing BufferedInputStream is used directly rather than buffered a second time.
      if( handle instanceof BufferedInputStream && !writing ) {
         if( mode == -1 ) {
            return new BufferedReadStream( ( BufferedInputStream ) handle );
         }
         else {
            return new BufferedReadStream( ( BufferedInputStream ) handle,
               mode );
         }
      }

      // Any other InputStream is first wrapped in a new BufferedInputStream.
      if( handle instanceof InputStream && !writing ) {
         if( mode == -1 ) {
            return new BufferedReadStream( new BufferedInputStream(
               ( InputStream ) handle ) );
         }
         else {
            return new BufferedReadStream( new BufferedInputStream(
               ( InputStream ) handle ), mode );
         }
      }

      if( handle instanceof OutputStream && writing ) {
         return new OutputStreamSink( ( OutputStream ) handle );
      }

      // Null results for a null handle, an unlisted type, or a type that does not match the
      // direction, such as an InputStream with writing true.
      return null;
   }

   /**
    * These only narrow the parameter type, so a wrong writing flag still returns null.
    */
   public static StreamWrapper wrapInput( InputStream handle, boolean writing ) { return wrap( handle, writing ); }

   public static StreamWrapper wrapOutput( OutputStream handle, boolean writing ) { return wrap( handle, writing ); }

   public static StreamWrapper openFile( String path, boolean writing ) throws FileNotFoundException { return open( path, writing ); }

   public static StreamWrapper open( String path, boolean writing )
      throws FileNotFoundException {
      if( writing ) {
         return new OutputStreamSink( path );
      }
      else {
         return new BufferedReadStream( path );
      }
   }

   public static StreamWrapper open( String path, boolean writing, int mode )
      throws FileNotFoundException {
      // The mode is used only for reading and is ignored when writing.
      if( writing ) {
         return new OutputStreamSink( path );
      }
      else {
         return new BufferedReadStream( path, mode );
      }
   }
}
