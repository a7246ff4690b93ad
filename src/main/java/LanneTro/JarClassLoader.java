/*
 * Class loader over one jar that defines the jar's own classes itself and leaves every other name
 * to the normal parent-first lookup. The constructor indexes the jar's file entries once, and
 * loadClass turns each class name into an entry path to decide which route to take.
 */
package LanneTro;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class JarClassLoader extends URLClassLoader  {
    /**
     * Paths of every non-directory entry, filled once by indexJar and wrapped in a synchronized
     * set.
     */
    private Set                 entryNames;

    public JarClassLoader( String filename, ClassLoader parent )
        throws IOException
    {
        super( new URL[] { new File( filename ).toURL() }, parent );
        this.indexJar( filename );
    }

    private void indexJar( String filename )
        throws IOException
    {
        this.entryNames = Collections.synchronizedSet( new HashSet() );

        JarFile jar = new JarFile( filename );

        try
        {
            Enumeration e = jar.entries();

            while ( e.hasMoreElements() )
            {
                JarEntry entry = (JarEntry)e.nextElement();

                if ( ! entry.isDirectory() )
                {
                    this.entryNames.add( entry.getName() );
                }
            }
        }
        finally
        {
            jar.close();
        }
    }

    private String  toResourcePath( String name )
    {
        // a.b.C becomes a/b/C.class, and a.b.C$D becomes a/b/C$D.class, the same form as the jar's
        // entry names.
        return name.replace( '.', '/' ) + ".class";
    }

    @Override
    public Class   loadClass( String name, boolean resolve )
        throws ClassNotFoundException
    {
        String  path = toResourcePath( name );

        // Names not in the jar use standard delegation; names in the jar skip the parent, so the
        // jar's copy wins over one the parent could also load.
        if ( !this.entryNames.contains( path ) ) { return super.loadClass( name, resolve ); }
        
        // findLoadedClass comes first because calling findClass again for an already defined class
        // would fail.
        Class   result = findLoadedClass( name );
        if ( result == null ) { result = findClass( name ); }
        if ( (result != null) && resolve ) { resolveClass( result ); }

        return result;
    }
}
