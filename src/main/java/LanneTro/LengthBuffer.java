package LanneTro;

class LengthBuffer{
	
	private String buffer="";
	private int offset;
	private int remaining;
	
	public LengthBuffer(){
		this.reset();
	}
	
	public boolean isComplete(){
		return remaining==0;
	}
	
	public void reset(){
		this.buffer="";
		this.remaining=0;
		this.offset=0;
	}
	
	public int getRemaining(){
		return remaining;
	}
	
	public void setRemaining(int length){
		this.remaining=length;
	}
	
	// Appends the data and hands each complete chunk of the expected length to onChunk.
	public int feed(byte[] data,int offset,int length){
		int consumed=offset;
		// All of the new data is appended before any chunk is cut; delivered chunks are
		// dropped from the text buffer afterwards.
		buffer+=StringUtil4.fromBytes(data,offset,length);
		
		while(remaining>0){
			if(length<=0){
				break;
			}
			
			int available=buffer.length()-this.offset;
			
			if(remaining>available){
				consumed+=length;
				break;
			}
			
			// Counts the part of this call's input that completes the chunk; for example, with
			// remaining 5, offset 0, an empty buffer and 8 new bytes, this is 5.
			int bytesConsumed=remaining+this.offset-buffer.length()+length;
			
			consumed+=bytesConsumed;
			length-=bytesConsumed;
			
			final int chunkSize=remaining;
			onChunk(StringUtil4.toBytes(buffer),this.offset,chunkSize);
			this.offset+=chunkSize;
			buffer=buffer.substring(this.offset);
			this.offset=0;
			
			}
			
			// Returns how many of this call's bytes were taken, not an end position.
			return consumed-offset;
			
			}
			
			public void onChunk(byte[] data,int offset,int length){}
			
			}
