/*
 * A ValueField whose constructor fixes its subpacket/value type and indent.
 */
package LanneTro;

class DefaultSettings4 extends ValueField
{
      public DefaultSettings4()
      {
              setSubpacketAndValueType(26, 1, false);
              indent = 3;
      }
}
