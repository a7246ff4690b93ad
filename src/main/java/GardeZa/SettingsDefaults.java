/*
 * Event queue preset that calls configure(2, 2, false) and sets mode 3.
 */
package GardeZa;

class SettingsDefaults extends EventQueueBase {
    public SettingsDefaults() {
        configure(2, 2, false);
        this.mode = 3;
    }
}
