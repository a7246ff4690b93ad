package LanneTro;

import java.util.Vector;

/**
 * Buffers key/value pairs until flush writes them through the owner in insertion order. flush runs
 * under the shared lock, resets the state, and wakes every thread waiting on that lock.
 */
class UpdateBatch 
{
  private BatchOwner owner = null;
  private Object lock = null;
  /**
   * 0 means nothing is pending; enqueue sets it to 1.
   */
  private int state = 0;
  private Vector keys = new Vector();
  private Vector values = new Vector();

  UpdateBatch(BatchOwner owner, Object lock)  {
   this.owner = owner;
   this.lock = lock;
  }

  void flush(){
    synchronized(lock){
      int current = state;
      // State is reset before the writes.
      state = 0;			
      switch(current){
        case 1: // pending entries: write them out
          for(int i = 0; i < values.size(); i++)					
            owner.write(keys.get(i).toString(), values.get(i).toString());					
          values.clear();
          keys.clear();
          break;
        default:
          break;
      }				
     // Waiters are woken even when nothing was pending.
     NetworkUtils.notifyAll(lock);
    }		
  }

  boolean isIdle(){
    return state==0;
  }


  void enqueue(String key, String item){
    state = 1;
    keys.add(key);
    values.add(item);
  }
	
}
