package LanneTro;

/**
 * Receives the step number of a ReferenceListener with each text it outputs and when it completes.
 */
interface Pipe {
   void onComplete(int step);

   void onOutput(int step, String text);
}
