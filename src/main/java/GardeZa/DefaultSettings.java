/*
 * An event queue preset: init(32, 4, false), then mode 3.
 */
package GardeZa;

class DefaultSettings extends EventQueueBase
   {
   public DefaultSettings()
      {
      super();
      init(32, 4, false);
      this.mode = 3;
      }
   }
