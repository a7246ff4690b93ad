/*
 * Holds three DhParameters elements as a BER sequence tagged expectedTag. Encoding writes them in
 * order into a nested buffer and then wraps that buffer with the tag.
 */
package GardeZa;

class ThreeElementSequence2 extends AbstractSequence2 {
	
	DhParameters firstElement = new DhParameters();
	DhParameters secondElement = new DhParameters();
	DhParameters thirdElement = new DhParameters();
	
	public ThreeElementSequence2() {
	    expectedTag = 0x30;
	}

	@Override
	public void encodeTo(BerBuffer buffer) throws ErrorUtil {
	    
	    BerBuffer content = new BerBuffer();
	    
	    firstElement.encodeTo(content);
	    secondElement.encodeTo(content);
	    thirdElement.encodeTo(content);
	
	    content.setTag(expectedTag);
	    buffer.appendBytes(content.buildEncoded());
	    
	}
	
	@Override
	protected int decodeContent(byte[] buffer, int offset) {
	    
	    // Each element decodes from the offset the previous one returned. On the first incomplete
	    // element, that offset is returned at once and the later elements are left untouched.
	    int newOffset = firstElement.decode(buffer, offset);
	    if (!firstElement.complete) return newOffset;
	    
	    newOffset = secondElement.decode(buffer, newOffset);
	    if (!secondElement.complete) return newOffset;
	
	    newOffset = thirdElement.decode(buffer, newOffset);
	    if (!thirdElement.complete) return newOffset; 
	    
	    // verify proper termination of the sequence tag
	    return skipEoc(buffer, newOffset);
	}

}
