package LanneTro;

class DefaultSettings6 extends AbstractParamSet
{

      /**
       * Fixed parameter set used as a default; mode 3 is set after setParameters.
       */
      public DefaultSettings6() {
            setParameters(9, 6, false);
            mode = 3;
      }

}
