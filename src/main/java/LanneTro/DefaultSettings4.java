package LanneTro;

class DefaultSettings4 extends AbstractParamSet
{
      public DefaultSettings4()
      {
              configure(26, 1, false);
              level = 3;
      }
}
