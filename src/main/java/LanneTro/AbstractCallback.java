/*
 * Abstract callback base: subclasses receive a name, value and arguments through execute.
 */
package LanneTro;

abstract class AbstractCallback extends MimeConstants {
   public AbstractCallback(Object path) {
      super(path);
   }

   public abstract void execute(String name, String value, String[] args);
}
