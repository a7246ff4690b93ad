package GardeZa;

import java.util.Vector;

/**
 * StatementStack ensures the xml output is formatted correctly...
 * the only catch is you have to construct it carefully in relation to your elements...
 * when to create and close them.
 */
class StatementStack {

   /** The node currently being recorded. */
   private XmlNode2 head = null;
   private String text = "";
   /**
    * atStart is true until the first push, and again after a pop at the root or after resetAll.
    */
   private boolean atStart = true;
   private boolean flag = true; //formatting flag passed on when writing the nodes out

   public StatementStack() {}

   public StatementStack(String mimeType, boolean formatDocument) {
      text = mimeType;
      flag = formatDocument;
   }

   /**
    * Gets the text given to the constructor.
    *
    * @return The text.
    */
   public String getText() {
      return text;
   }
   
   /**
    * Get the current formatting flag state.
    *
    * @return flag The formatting flag.
    */
   public boolean getFlag() {
      return flag;
   }

   /**
    * Return a flag telling if we are at the start of the document.
    *
    * @return atStart If true, we are at the start of the document (so far).
    */
   public boolean isAtStart() {
      return this.atStart;
   }

   /**
    * Return a textual representation of the document.
    */
   @Override
   public String toString() {
      StringBuilder temp = new StringBuilder();
      // This throws if nothing has been pushed yet, because head is still null.
      head.writeTo("", temp, flag);
      return temp.toString();
   }

   /**
    * Reset the current node and all its parents.
    * @throws ApiException2 from call to node reset().
    */
   public void resetAll() throws ApiException2  {
      XmlNode2 temp = head;

      // The current node is reset first and then each ancestor, walking up to the root.
      while (temp != null) {
         temp.reset();
         temp = temp.getParent();
      }
      atStart = true;
   }

   /**
    * Clear the stack and the entire tree under head.
    * @throws ApiException2
    */
   public void clear() throws ApiException2 {
      if (head != null) {
         head.reset();
      }
      head = null;
   }

   /**
    * push ensures that we stay at the forefront of our node and can go up the tree
    * whenever popped.
    *
    * @param name the name of the node to push onto the stack and to which subsequent children and/or attributes would be added.
    * @throws ApiException2 from push when attempting to set a name or add an attribute.
    */
   public void push(String name) throws ApiException2 {
      if (head == null) {
         head = new XmlNode2(name);
         // The first push creates the root; any later push adds a child of the current head and
         // moves down to it.
         atStart = false;
      } else {
         XmlNode2 temp = new XmlNode2(name);
         temp.setParent(head);
         head.addChild(temp);
         head = temp;
      }
   }

   /**
    * Moves to the parent of the current node, or marks the start when there is no parent.
    *
    * @throws ApiException2
    */
   public void pop() throws ApiException2 {
      // Popping at the root keeps head on the root, so a later push adds a child of the root.
      if (head.getParent() != null) {
         head = head.getParent();
      } else {
         atStart = true;
      }
   }

   /**
    * Stores an attribute with its value as defined by the caller.
    * @param name the name of the attribute
    * @param value the value of the attribute
    * @throws ApiException2
    */
   public void setAttribute(String name, String value) throws ApiException2 {
      // Attributes and values given before the first push are silently ignored.
      if (head != null) {
         head.addAttribute(name, value);
      }
   }

   /**
    * Get the attribute names.
    * @return the attribute objects (names)
    */
   public Vector getAttributeNames() {
      if (head != null) {
         return head.getAttrNames();
      }
      return new Vector();
   }

   /**
    * Get the attribute values.
    * @return the attribute objects (values)
    */
   public Vector getAttributeValues() {
      if (head != null) {
         return head.getAttrValues();
      }
      return new Vector();
   }

   /**
    * Record the value of the current head node.
    * @param theValue The value to record.
    * @throws ApiException2
    */
   public void setValue(String theValue) throws ApiException2 {
      if (head != null) {
         head.setValue(theValue);
      }
   }
}
