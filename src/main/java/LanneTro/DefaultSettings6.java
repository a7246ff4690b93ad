package LanneTro;

class DefaultSettings6 extends ValueField
{

      /**
       * Fixed parameter set used as a default; indent 3 is set after the subpacket type.
       */
      public DefaultSettings6() {
            setSubpacketAndValueType(9, 6, false);
            indent = 3;
      }

}
