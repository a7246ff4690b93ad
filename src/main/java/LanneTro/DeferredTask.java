package LanneTro;

/**
 * Clears the deferred flag so runTask finishes right away.
 */
class DeferredTask extends Asn1Object
{
   public DeferredTask()
   {
      super();
      this.deferred = false;
   }

   @Override
   protected void runTask()
   {
      finishTask();
   }
}
