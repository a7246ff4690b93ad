/*
 * Holds three mutable string parts, and the constructors fill any part not given with an empty
 * string. copyOf and equalParts accept any object and treat null as missing.
 */
package GardeZa;

/**
 * A value made of three string parts.
 */
public class ThreePartName implements Cloneable {

	private String first;
	private String second;
	private String third;

	public ThreePartName() {
		this("", "");
	}
        
	public ThreePartName(String firstName, String familyName) {
		this(firstName, familyName, "");
	}

	public ThreePartName(String first, String second, String third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}        
		
        public String getFirst(){
            return first;
        }
        
	public String getSecond() {
		return second;
        }
        
	public String getThird(){
		return third;
	}

        public void setFirst(String first) throws ProtocolException {
            this.first = first;
        }
        
	public void setSecond(String second) throws ProtocolException {
            this.second = second;
        }
        
	public void setThird(String third) throws ProtocolException {
            this.third = third;
	}  
        
        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        /**
         * Returns null for null, a new all-empty instance for any object that is not a
         * ThreePartName, and otherwise a new instance with the same three parts.
         */
        public static ThreePartName copyOf(Object n) {
            if(n == null) return null;
            ThreePartName copy = new ThreePartName();
            if(!(n instanceof ThreePartName)) return copy;
            else {
                ThreePartName obj = (ThreePartName) n;
                copy.first = obj.first;
                copy.second = obj.second;
                copy.third = obj.third;
            }
            return copy;
	}

        /**
         * A null argument counts as all-empty parts. A non-null argument that is not a
         * ThreePartName throws ClassCastException, and a null part in an argument throws
         * NullPointerException.
         */
        public static boolean equalParts(Object n1, Object n2) {
          ThreePartName d1 = n1 == null ? new ThreePartName() : (ThreePartName) n1;
          ThreePartName d2 = n2 == null ? new ThreePartName() : (ThreePartName) n2;
          return d1.first.equals(d2.first) && d1.second.equals(d2.second) && d1.third.equals(d2.third);
        }

}
