package LanneTro;

import java.util.Vector;

public class StatementStack {

	private Vector<JsonWriter2> entries;

	/**
	 * topIndex is always entries.size() - 1; -1 means empty.
	 */
	private int topIndex = -1;

	/**
	 * Manage a stack of JSON writers; operations other than push/pop apply to
	 * every level.
	 */
	public StatementStack() {
		entries = new Vector();
		topIndex = -1;
	}

	private boolean autoFlag = true;

	public void setAutoFlag(boolean a_true) {
		autoFlag = a_true;
	}
	
	/**
	 * The peek and pop methods throw on an empty stack, so check this first.
	 */
	public boolean isEmpty() {
		return topIndex < 0;
	}
	
	public int size() {
		return topIndex + 1;
	}

	/**
	 * Make a new entry writer, on top of the container.
	 */
	public void push(String a_rowName) {
		// Every writer takes the auto flag current at push time; later changes affect only new
		// writers.
		entries.add(new JsonWriter2(a_rowName, autoFlag));
		topIndex += 1;
	}

	/**
	 * Remove the current entry while running its final methods.
	 * 
	 * @throws FunctionException 
	 */
	public void pop() 
	throws FunctionException {
		
		// closes self: matches last push()
		entries.get(topIndex).finish();
		// finish runs before removal, so if finish throws the writer stays on the stack.
		entries.remove(topIndex);
		topIndex -= 1;
	}


	public boolean peekFlag() {
		return entries.get(topIndex).isEmpty();
	}

	public int peekValue() {
		return entries.get(topIndex).getType();
	}

	public String peekText() {
		return entries.get(topIndex).getName();
	}

	public String peekString() {
		return entries.get(topIndex).toString();
	}

	public void startArrayAll(String a_name)
	throws FunctionException {
		
		// Each All method applies the same call to every level, bottom first, so all writers keep
		// a matching structure.
		for (int i=0; i <= topIndex; i++) {
			entries.get(i).startArray(a_name);
		}  // next
	}

	public void executeAll() 
	throws FunctionException {
		
		for (int i=0; i <= topIndex; i++) {
			entries.get(i).endArray();
		}  // next
	}

	/**
	 * Start an object with the given name on every level.
	 * 
	 * @throws FunctionException 
	 */
	public void startObjectAll(String a_name) 
	throws FunctionException {
		
		for (int i=0; i <= topIndex; i++) {
			entries.get(i).startObject(a_name);
		}  // next
	}  // end of startObjectAll()

	/**
	 * End the current object on every level.
	 * 
	 * @throws FunctionException 
	 */
	public void closeAll() 
	throws FunctionException {
		
		for (int i=0; i <= topIndex; i++) {
			entries.get(i).endObject();	
		}  // next
	}  // end of closeAll()

	public void addValueAll(String a_name, String a_value) 
	throws FunctionException {
		
		for (int i=0; i <= topIndex; i++) {
			entries.get(i).addValue(a_name, a_value);
		}  // next
	}
	
}  // end of class StatementStack
