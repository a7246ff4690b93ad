/*
 * Presets an EventQueueBase through blockInitialize with fixed arguments and sets mode 3.
 */
package GardeZa;

class DefaultSettings4
    extends EventQueueBase
{
    public DefaultSettings4()
    {
        super();
        blockInitialize(26, 1, false);

        mode = 3;
    }
}
