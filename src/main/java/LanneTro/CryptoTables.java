package LanneTro;

class CryptoTables {

	public static int sliceCount;
	public static int sliceDepth;
	public static int bitCount;

	//Precomputed table.
	public static PrecomputedPoint[] precomputed = null;

	//Buffer for public key multiples.
	public static Ed448Point[] multiples;

	// Index table built with the precomputed table.
	public static int[] treeFlags;

	//Mixing parameters for finalization.
	public static MixParams mixParams = null;

	private static IntPair2 initA = new IntPair2();
	private static Ed448Point initB = new Ed448Point();
	private static FieldElement448 initC = new FieldElement448();
	private static final int[] seedWords = new int[] {
		(int)1420278541, (int)3699850605L, (int)1916432554, 
		(int)3734191501L, (int)1361693039, (int)1001465014,
		(int)2201345046L 
	};

	// State for initialization.
	private static Boolean initialized = false;
	private static Object initLock = new Object ();
	private static Object tableLock = new Object ();

	//Initialize EdDSA constants.
	public static void initBase() throws CryptoException3 {
		// This is double-checked locking on a non-volatile field, so the check outside the lock
		// does not order the writes made inside it.
		if (! initialized) {
			synchronized(initLock) {
				if (! initialized) {
					EdFieldOps.initPair(initA);
					EdFieldOps.pairToPoint(initB, initA);
					EdFieldOps.pointToField(initC, initB);
					initialized = true;
				}
			}
		}
	}

	//Initialize precomputed EdDSA tables.
	public static void initPrecomputed() throws CryptoException3 {
		if (precomputed == null || precomputed.length == 0) {
			synchronized(tableLock) {
				if (precomputed == null || precomputed.length == 0) {
					// The product of slices, depth and bits is 8*4*14 = 448, which meets the
					// minimum of 446 required by buildPrecomputed.
					sliceCount = 8;
					sliceDepth = 4;
					bitCount = 14;
					precomputed = buildPrecomputed(sliceCount, sliceDepth, bitCount);
				}
			}
		}
	}
	
	private static Object multipleLock = new Object();
	public static void initMultiples() throws CryptoException3 {
		if (multiples == null || multiples.length == 0) {
			synchronized(multipleLock) {
				if (multiples == null || multiples.length == 0) {
					multiples = buildMultiples();
				}
			}
		}
	}
	
	//Generate multiples of B.
	public static Ed448Point[] buildMultiples() throws CryptoException3 {
		// This returns the shared array if already built; a local array is returned otherwise and
		// only initMultiples stores it.
		if ( multiples != null && multiples.length != 0)
			return multiples;
		
		Ed448Point runningB = new Ed448Point();
		EdFieldOps.copyPoint(runningB, initB);
		Ed448Point[] multiples = new Ed448Point[448];
		for (int i=0; i<multiples.length; i++) {
			multiples[i] = new Ed448Point();
		}
		
		EdFieldOps.copyPoint(multiples[0], runningB);
		
		// Each entry doubles the one before, so entry i holds B times 2^i for i from 0 to 447.
		for (int i=1; i<=multiples.length-1; i++) {
			EdFieldOps.doublePoint(runningB);
			EdFieldOps.copyPoint(multiples[i], runningB);
		}
		return multiples;
	}
	
	//Generate precomputed point table.
	private static PrecomputedPoint[] buildPrecomputed( int slices, int depth, int bits ) throws CryptoException3 {

		// Invalid sizes, or fewer than 446 total bits, return null without building a table.
		if (slices < 1 || depth < 1 || bits < 1 || slices*depth*bits < 446)
			return null;

		FieldElement448 runningB = new FieldElement448();
		FieldElement448 scaledB = new FieldElement448();
		BlockState currentPower = new BlockState();
		int[] runningYX = new int[16];
		if (mixParams == null)
			initParams();

		// Start from the base point (B).
		EdFieldOps.copyElement(runningB, initC);
		BlockState[] savedPowers = new BlockState[depth-1]; // Save powers of B for depth.
		for (int i=0; i<savedPowers.length; i++) {
			savedPowers[i] = new BlockState();
		}
		
		// Shift binds looser than minus, so this is slices << (depth-1); with 8 and 4 that gives
		// 64 entries.
		int [][] recipX = new int[slices<<depth-1][];
		int [][] recipY = new int[slices<<depth-1][];
		PrecomputedPoint[] table = new PrecomputedPoint[slices<<depth-1];
		for (int i=0; i<table.length; i++)
			table[i] = new PrecomputedPoint();
		for (int i = 0; i < recipX.length; i++) {
			recipX[i] = new int[16];
			recipY[i] = new int[16];
		}
		
		// Buffer for index lookups.
		int[] indexTable = new int[28];
		// One word is needed per 32 bits plus one, e.g. 448/32+1 = 15; fewer than 14 words cannot
		// fill the index table.
		int indLength = (int) ( (slices * depth * bits)/32 + 1 );
		if (indLength < 14)
			throw new CryptoException3("Should not happen.");
		int[] indBuffer = new int[indLength];

		// Set selection table to selection mask.
		for (int i=0; i<indLength; i++)
			indBuffer[i] = 0xffffffff;
		indBuffer[indLength-1] = (int)(((long)indBuffer[indLength-1] & 0xffffffffL) + (1L << ((slices*depth*bits)%32) & 0xffffffffL));

		EdFieldOps.reduceWords(indBuffer, indLength, 0, mixParams);
		// The low bit of the first word picks which half of the 28-entry table gets the raw words
		// and which half gets the mixed words.
		int wi = 14 * (indBuffer[0] & 0x1);
		int ri = 14 * (~indBuffer[0] & 0x1);

		// Initialize index table.
		for (int i=0; i<=13; i++)
			indexTable[wi+i] = indBuffer[i];

		EdFieldOps.mixWords(indexTable, ri, indBuffer, 14, mixParams.words, mixParams.wordBits, -1);
		
		if (mixParams.topBits>0)
		{
			int tmpWx = ri+mixParams.size-1;
			indexTable[tmpWx] = (int)(((long)indexTable[tmpWx] & 0xffffffffL) + (1 << mixParams.topBits & 0xffffffffL));
		}

		// Set global index table.
		treeFlags = indexTable;

		// Iterate through; and build up x and y in slices.
		for (int w = 0; w<=slices-1; w++) {
			
			for (int j = 0; j<=depth-1; j++) {
				
				if (j>0) {
					EdFieldOps.toBlockState(currentPower, runningB);
					EdFieldOps.add(scaledB, currentPower);
				}  else { // Both start out the same.
					EdFieldOps.copyElement(scaledB, runningB);
				}

				// The last slice needs no further doubling, so the loop stops after its last
				// depth.
				if (j==depth-1 && w==slices-1)
					break;

				EdFieldOps.doubleElement(runningB);

				// Save power running B for next depth
				if (j<depth-1)
					EdFieldOps.toBlockState(savedPowers[j], runningB);

				for (int i = 0; i<=bits-2; i++)
					EdFieldOps.doubleElement(runningB);
			}

			// Construct 2^i combinations of X, Y components.
			for (int i = 0;;) {
				
				// Compute the Gray code for i.
				int gray = i^(i>>>1);

				// Each slice owns a block of 2^(depth-1) entries; the Gray code picks the slot
				// within that block.
				int varindex = ((w + 1 << depth - 1) - 1) ^ gray;
				
				EdFieldOps.toBlockState(currentPower, scaledB);

				EdFieldOps.setPoint(table[varindex], currentPower.point);
				EdFieldOps.copyWords(recipX[varindex], currentPower.z);

				// Break at the end.
				if (i >= (1<<depth-1)-1)
					break;

				// Increment i for next loop.
				i += 1;
				
				// Compute next gray code and XOR the one before it to get the bit mask.
				int nextGray = ((i^(i>>>1))^gray);

				// Get bit position with highest value making use of the fact that only the i'th bit is 1.
				int bitPos = 0;
				// The Gray codes of neighbours differ in exactly one bit, so this finds the saved
				// power to add or subtract.
				for (int mask = nextGray; mask>1; ) {
					mask = mask>>>1;
					bitPos++; // Bit LSB as 0 for 1
				}

				if ((gray & (1<<bitPos)) > 0) {
					EdFieldOps.add(scaledB, savedPowers[bitPos]);
				} else {
					EdFieldOps.subtract(scaledB, savedPowers[bitPos]);
				}
			}
		}

		// All z values are inverted in a single batch, then each coordinate is scaled by its
		// inverse below.
		EdFieldOps.batchInvert(recipY, recipX, slices<<depth-1);

		for (int i = 0; i<=(slices<<depth-1)-1; i++) {
			EdFieldOps.multiply(runningYX, table[i].x, recipY[i]);
			EdFieldOps.normalize(runningYX);
			EdFieldOps.copyWords(table[i].x, runningYX);

			EdFieldOps.multiply(runningYX, table[i].y, recipY[i]);
			EdFieldOps.normalize(runningYX);
			EdFieldOps.copyWords(table[i].y, runningYX);

			EdFieldOps.multiply(runningYX, table[i].z, recipY[i]);
			EdFieldOps.normalize(runningYX);
			EdFieldOps.copyWords(table[i].z, runningYX);
		}

		// A non-unit inverse in the first entry means the batch inversion failed.
		if (EdFieldOps.checkUnit(recipY[0]) != 0)
			throw new CryptoException3("Should not happen.");

		return table;
	}

	//Get mixing parameters.
	public static void initParams() {
		
		if (mixParams == null) {
			int bits = 14;
			int highBit = 30;
			int s = seedWords.length;
			int[] extraWords = seedWords;
			mixParams = new MixParams(bits, highBit, s, extraWords);
		}
	}
}
