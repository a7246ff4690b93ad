/*
 * Builds and caches shared tables for arithmetic on 448-bit field elements. initialize derives the
 * seed values once. initElements fills 448 elements, starting from the seed, each the double of
 * the one before. initBlocks builds a Gray-code-ordered table of blocks for fixed sizes and stores
 * a word array in codeWords. Each set-up checks its field, locks its own object and checks again,
 * so concurrent callers run it only once. buildElements and buildBlocks read seeds that initialize
 * fills, so initialize should run first.
 */
package GardeZa;

/**
 * 
 * Tables are initialized once.
 * 
 */
class Tables {
	public static volatile Block[] blocks = null;
	public static int sizeM, sizeN, sizeK;
	public static int[] codeWords;
	public static ReductionTable table = null;

	public static volatile Field448Element elements[];

	private static WorkBuffers seedA = new WorkBuffers();
	private static Field448Element seedB = new Field448Element();
	private static Field448Wide seedC = new Field448Wide();

	private static final int[] seedWords = { 0x54A7BB0D, 0xDC873D6D, 0x723A70AA, 0xDE933D8D,
			0x5129C96F, 0x3BB124B6, 0x8335DC16 };

	/**
	 * Volatile; the re-check inside the lock keeps the set-up from running twice.
	 */
	private static volatile Boolean initialized = false;
	private static Object initLock = new Object();
	private static Object blocksLock = new Object();
	private static Object elementsLock = new Object();

	/**
	 * Seed computations happen once.
	 */
	public static void initialize() throws CryptoException3 {
		// The volatile write of true comes after the three seed steps, so a thread that sees true
		// also sees the seeds.
		if (!initialized) {
			synchronized (initLock) {
				if (!initialized) {
					EdCurveOps.initBuffers(seedA);
					EdCurveOps.loadElement(seedB, seedA);
					EdCurveOps.toWide(seedC, seedB);
					initialized = true;
				}
			}
		}

	}

	public static void initBlocks() throws CryptoException3 {
		if (blocks == null || blocks.length == 0) {
			synchronized (blocksLock) {
				if (blocks == null || blocks.length == 0) {
					sizeM = 8;
					sizeN = 4;
					sizeK = 14;
					blocks = buildBlocks(sizeM, sizeN, sizeK);

				}
			}
		}

	}

	public static void initElements() throws CryptoException3 {
		if (elements == null || elements.length == 0) {
			synchronized (elementsLock) {
				if (elements == null || elements.length == 0)
					elements = buildElements();

			}
		}

	}

	public static Field448Element[] buildElements() throws CryptoException3 {
		// Returns the cached array once it exists, so the doubling chain runs only while elements
		// is empty.
		if (elements != null)
			if (elements.length != 0)
				return elements;

		Field448Element temp = new Field448Element();
		EdCurveOps.copyElement(temp, seedB);

		Field448Element[] result = new Field448Element[448];
		for (int i = 0; i < result.length; i++)
			result[i] = new Field448Element();

		EdCurveOps.copyElement(result[0], temp);
		for (int i = 1; i <= result.length - 1; i++) {
			EdCurveOps.doubleElement(temp);
			EdCurveOps.copyElement(result[i], temp);
		}

		return result;
	}

	private static Block[] buildBlocks(int m, int n, int k) throws CryptoException3 {

		// Returns null, which initBlocks would store, when the sizes cannot cover 446 bits. With
		// 8, 4 and 14 the product is 448.
		if (m < 1 || n < 1 || k < 1 || m * n * k < 446)
			return null;

		Field448Wide X, basePoint;
		X = new Field448Wide();
		basePoint = new Field448Wide();

		Holder X1 = new Holder();

		int[] work = new int[16];

		if (table == null)
			initTable();

		EdCurveOps.copyWide(basePoint, seedC);
		Holder[] Xs = new Holder[n - 1];
		for (int i = 0; i < Xs.length; i++)
			Xs[i] = new Holder();

		// Shift binds looser than subtraction, so m << n - 1 means m << (n - 1). With m 8 and n 4
		// this gives 64 blocks, 8 per outer step.
		int[][] working = new int[m << n - 1][];
		int[][] products = new int[m << n - 1][];
		Block[] blocks = new Block[m << n - 1];

		for (int i = 0; i < blocks.length; i++)
			blocks[i] = new Block();

		for (int i = 0; i < working.length; i++) {
			working[i] = new int[16];
			products[i] = new int[16];
		}

		int[] bb = new int[28];
		// With 448 bits, L is 1 + 14 = 15. Since 448 % 32 is 0, the top word gets 1 added.
		int L = 1 + (m * n * k) / 32;

		if (L < 14)
			throw new CryptoException3("Should not happen.");

		int[] precon = new int[L];

		for (int i = 0; i < L; i++)
			precon[i] = 0xFFFFFFFF;
		precon[L - 1] += 1 << ((m * n * k) % 32);

		EdCurveOps.normalizeWords(precon, L, 0, table);

		// The low bit of precon[0] picks which 14-word half of bb gets precon and which gets the
		// combined words.
		int idx0 = 14 * (precon[0] & 1), idx1 = 14 * (~precon[0] & 1);

		for (int i = 0; i <= 13; i++)
			bb[idx0 + i] = precon[i];

		EdCurveOps.combineWords(bb, idx1, precon, 14, table.data, table.count, 0xFFFFFFFF);

		if (table.shift > 0) {
			bb[idx1 + table.length - 1] += 1 << (table.shift);
		}

		codeWords = bb;

		for (int i = 0; i <= m - 1; i++) {
			for (int j = 0; j <= n - 1; j++) {
				if (j > 0) {
					EdCurveOps.toHolder(X1, basePoint);
					EdCurveOps.addHolder(X, X1);
				} else {
					EdCurveOps.copyWide(X, basePoint);
				}
				// only do this when necessary
				if (j < n - 1 || (i < m - 1)) {
					EdCurveOps.doubleWide(basePoint);
					if (j < n - 1)
						EdCurveOps.toHolder(Xs[j], basePoint);
					for (int ii = 0; ii <= k - 2; ii++)
						EdCurveOps.doubleWide(basePoint);
				}
			}

			// Each pass writes one block at index (((i + 1) << 3) - 1) xor the Gray code of s.
			// Consecutive codes differ in one bit, gd, so X moves to the next entry by adding or
			// subtracting Xs[gd], depending on that bit of the old code.
			for (int s = 0; s <= (1 << n - 1) - 2; s++) {
				int gray = s ^ (s >>> 1);
				int idx = (i + 1 << n - 1) - 1 ^ gray;
				EdCurveOps.toHolder(X1, X);
				EdCurveOps.copyPoint(blocks[idx], X1.point);
				EdCurveOps.copyWords(working[idx], X1.values);

				int gray_new = s + 1 ^ ((s + 1) >>> 1);

				int gc = gray_new ^ gray, gd = 0;

				while (gc > 1) {
					gc >>>= 1;
					gd++;
				}

				if ((gray & (1 << gd)) > 0)
					EdCurveOps.addHolder(X, Xs[gd]);
				else
					EdCurveOps.subtractHolder(X, Xs[gd]);
			}

			// last entry
			int last = (1 << n - 1) - 1;
			int lastIdx = (i + 1 << n - 1) - 1 ^ (last ^ (last >>> 1));
			EdCurveOps.toHolder(X1, X);
			EdCurveOps.copyPoint(blocks[lastIdx], X1.point);
			EdCurveOps.copyWords(working[lastIdx], X1.values);
		}

		// invertAll fills products from all 64 working values in one call. Each block's three
		// parts are then multiplied by their entry and reduced in place.
		EdCurveOps.invertAll(products, working, m << n - 1);

		for (int i = 0; i <= (m << n - 1) - 1; i++) {
			EdCurveOps.multiply(work, blocks[i].first, products[i]);
			EdCurveOps.reduce(work);
			EdCurveOps.copyWords(blocks[i].first, work);
			EdCurveOps.multiply(work, blocks[i].second, products[i]);
			EdCurveOps.reduce(work);
			EdCurveOps.copyWords(blocks[i].second, work);
			EdCurveOps.multiply(work, blocks[i].third, products[i]);
			EdCurveOps.reduce(work);
			EdCurveOps.copyWords(blocks[i].third, work);
		}

		int rhs = EdCurveOps.validate(products[0]);
		if (rhs != 0)
			throw new CryptoException3("Should not happen.");

		return blocks;
	}

	/**
	 * Takes no lock; its only caller shown, buildBlocks, is reached through initBlocks under
	 * blocksLock.
	 */
	public static void initTable() {
		if (table == null) {
			final int lx = 14;
			final int lw = 30;
			final int seedSize = seedWords.length;
			table = new ReductionTable(lx, lw, seedSize, seedWords);
		}
	}

}
