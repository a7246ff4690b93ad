package LanneTro;

import java.util.Timer;

class CancellableTimer extends Timer {
         public void stopTimer()
         {
             this.cancel();
         }
}
