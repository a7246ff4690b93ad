package LanneTro;

import java.util.Timer;

class SessionTimer extends Timer {
         public void stopTimer()
         {
             this.cancel();
         }

         public void stop() { stopTimer(); }
}
