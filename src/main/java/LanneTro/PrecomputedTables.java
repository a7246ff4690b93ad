/*
 * Lazily builds shared, static precomputed data for curve point arithmetic: a base point in three
 * representations, 448 successive doublings of it, and a set of point tables for fixed-base
 * multiplication. Each build uses double-checked locking on its own lock object, so each structure
 * is built at most once and published through a volatile field. initScratch must run before
 * buildBasePoints or buildTables, because both copy from the scratch points it fills. buildTables
 * also fills fieldParams through initFieldParams when needed, and stores its scalar words in
 * tableWords.
 */
package LanneTro;

class PrecomputedTables
{

    /**
     * Passed as the order words to FieldParams in initFieldParams, with a word count of 14 and a
     * top bit of 30.
     */
    private static final int[] curveOrder =
    {
            1420278541, -595116691, 1916432554, -560775795, 1361693039, 1001465014, -2093622250
    };
    public static volatile PointTable[] tables = null;
    public static int tableWords[];
    public static int keyTableCount;
    public static int keyTableDepth;
    public static int keyTableWidth;
    /**
     * The three scratch fields hold the same base point in projective, extended and internal form,
     * each derived from the previous one.
     */
    private static IntTablePair projScratch = new IntTablePair();
    private static ExtPoint extScratch = new ExtPoint();
    private static IntPoint intScratch = new IntPoint();
    /**
     * Volatile: the double check sees the scratch points complete once the flag is set.
     */
    private static volatile Boolean initialized = false;
    private static Object initLock = new Object();
    private static Object tableLock = new Object();
    private static Object pointLock = new Object();

    public static FieldParams fieldParams = null;
    public static volatile ExtPoint[] basePoints;

    public static void initScratch() throws CryptoException3
    {
        if (!initialized) {
        synchronized (initLock) 
        {    
            if (!initialized) {    
                PointOps.loadBasePoint(projScratch);
                PointOps.toExtended(extScratch, projScratch);
                PointOps.toInternal(intScratch, extScratch);
                initialized = true;
            }
        }}
    }

    public static void ensureTables() throws CryptoException3
    {
        // The unlocked check avoids taking tableLock once tables exist; the locked recheck stops a
        // second thread from rebuilding them.
        if (tables == null || tables.length == 0)
            synchronized (tableLock) {
            if (tables == null || tables.length == 0) {
                // These values give 8*4*14 = 448 bits, which passes the 446-bit minimum in
                // buildTables, and 8 << 3 = 64 tables.
                keyTableCount = 8;
                keyTableDepth = 4;
                keyTableWidth = 14;                
                tables = buildTables(keyTableCount, keyTableDepth, keyTableWidth);
            }
        }
    }
    
    public static void ensureBasePoints() throws CryptoException3
    {
        if (basePoints == null || basePoints.length == 0)
            synchronized (pointLock) {
            if (basePoints == null || basePoints.length == 0) {
                basePoints = buildBasePoints();
            }
        }
    }

    public static ExtPoint[] buildBasePoints() throws CryptoException3
    {
        if (basePoints != null && basePoints.length != 0)
            return basePoints; 
        
        // points[i] holds the base point doubled i times.
        ExtPoint P = new ExtPoint();
        PointOps.copyExtended(P, extScratch);
        ExtPoint[] points = new ExtPoint[448];
        for (int i = 0; i < points.length; ++i)
            points[i] = new ExtPoint();
        PointOps.copyExtended(points[0], P);
        for (int i = 1; i <= points.length - 1; ++i) {
            PointOps.doubleExtended(P);
            PointOps.copyExtended(points[i], P);
        }
        return points;
    }
    
    private static PointTable[] buildTables(int t, int s, int n) throws CryptoException3
    {
        // Returns null when the parameters cover fewer than 446 bits; tables then stay null, and
        // the next ensureTables call tries the build again.
        if (t < 1 || s < 1 || n < 1 || t*s*n < 446)
            return null;

        IntPoint R = new IntPoint();
        IntPoint S = new IntPoint();
        CipherState3 point = new CipherState3();

        int[] tScratch = new int[16];
        if (fieldParams == null)
            initFieldParams();
        PointOps.copyInternal(R, intScratch);
        int i, j, k;
        CipherState3[] points = new CipherState3[s - 1];
        for (i = 0; i < points.length; ++i)
            points[i] = new CipherState3();
        // One table per combination: t blocks of 2^(s-1) entries each, so 64 for the default 8, 4,
        // 14.
        int[][] x2 = new int[t << (s - 1)][];
        int[][] y2 = new int[t << (s - 1)][];
        PointTable[] tables = new PointTable[t << (s - 1)];
        for (i = 0; i < tables.length; ++i)
            tables[i] = new PointTable();
        for (i = 0; i < x2.length; ++i) {
            x2[i] = new int[16];
            y2[i] = new int[16];
        }

        int[] w = new int[28];
        // For 448 bits this is 448/32 + 1 = 15 words, and the m < 14 check passes.
        int m = t*s*n/32 + 1;
        if (m < 14)
            throw new CryptoException3("Should not happen.");

        // Q = 2^(t*s*n) - 1 + 2^((t*s*n) % 32) in the top word, reduced modulo the order.
        int[] Q = new int[m];
        for (i = 0; i < m; ++i) {
            Q[i] = 0xffffffff;
        }
        // For 448 bits the shift is 448 % 32 = 0, so the top word goes from 0xffffffff to
        // 0x100000000 and wraps to 0 when cast to int.
        Q[m - 1] = (int) ((Q[m - 1] & 0xffffffffL) + ((1 << ((t*s*n) % 32)) & 0xffffffffL));
        PointOps.reduceModOrder(Q, m, 0, fieldParams);
        // w has two 14-word halves; Q's parity chooses which half receives Q, and the other half
        // receives the result of addScaledWords.
        int Qpos = 14 * (Q[0] & 1);
        int QNegPos = 14 * (~Q[0] & 1);
        for (i = 0; i <= 13; ++i)
            w[Qpos + i] = Q[i];
        PointOps.addScaledWords(w, QNegPos, Q, 14, fieldParams.order, fieldParams.orderLength, -1);
        if (fieldParams.topBit > 0) {
            int top = QNegPos + fieldParams.wordCount - 1;
            w[top] = (int) ((w[top] & 0xffffffffL) + ((1 << fieldParams.topBit) & 0xffffffffL));
        }

        tableWords = w;
        for (i = 0; i <= t - 1; ++i){
            for (j = 0; j <= s - 1; ++j) {
                if (j > 0) {
                    PointOps.toCached(point, R);
                    PointOps.addCached(S, point);
                }
                else
                    PointOps.copyInternal(S, R);

                // The final block needs no further doublings, so the loop stops after S has been
                // accumulated for the last j.
                if (j == s - 1 && i == t - 1)
                    break;
                PointOps.doubleInternal(R);
                if (j < s - 1)
                    PointOps.toCached(points[j], R);    // Remember for later.
                
                // Together with the doubling above, this gives n doublings per step, so R advances
                // by 2^n: 2^14 with the defaults.
                for (k = 0; k <= n - 2; ++k) {
                    PointOps.doubleInternal(R);
                }
            }
            
            // Walk the Gray code so that each step adds or subtracts one remembered point.
            k = 0;
            while (true) {
                int gray = k ^ (k >>> 1);
                // Maps block i's Gray code onto its 2^(s-1) slots; for i = 0, k = 0 writes slot 7
                // and k = 1 (gray 1) writes slot 6.
                int tablePos = (((i + 1) << (s - 1)) - 1) ^ gray;
                PointOps.toCached(point, S);
                PointOps.setTableEntry(tables[tablePos], point.engine);
                PointOps.copyWords(x2[tablePos], point.z);
                if (k >= (1 << (s - 1)) - 1) {
                    break;
                }
                
                // Adjacent Gray codes differ in exactly one bit, and the loop below finds its
                // index u; for k = 0, gray1 = 1, so u = 0.
                int gray1 = (k + 1) ^ ((k + 1) >>> 1) ^ gray;
                int u = 0;
                while (gray1 > 1) {
                    gray1 >>>= 1; 
                    u++;
                }
                // A bit that turns off adds points[u], and a bit that turns on subtracts it; for k
                // = 0, bit 0 turns on, so points[0] is subtracted.
                if ((gray & (1 << u)) > 0)
                    PointOps.addCached(S, points[u]);
                else
                    PointOps.subtractCached(S, points[u]);
                k++;
            }
        }

        // Inverts all stored z values in one batch so that each entry's x, y and t can then be
        // scaled by its own inverse.
        PointOps.batchInvert(y2, x2, t << (s - 1));

        for (i = 0; i <= (t << (s - 1)) - 1; ++i) {
            PointOps.multiply(tScratch, tables[i].x, y2[i]);
            PointOps.normalize(tScratch);
            PointOps.copyWords(tables[i].x, tScratch);
            
            PointOps.multiply(tScratch, tables[i].y, y2[i]);
            PointOps.normalize(tScratch);
            PointOps.copyWords(tables[i].y, tScratch);

            PointOps.multiply(tScratch, tables[i].t, y2[i]);
            PointOps.normalize(tScratch);
            PointOps.copyWords(tables[i].t, tScratch);        
        }

        if (PointOps.isZero(y2[0]) != 0) 
            throw new CryptoException3("Should not happen.");
        
        return tables;
    }
    
    public static void initFieldParams()
    {
        if (fieldParams == null) {
            final int words = 14, topBit = 30;
            final int qlen = curveOrder.length;
            fieldParams = new FieldParams(words, topBit, qlen, curveOrder);
        }
    }
}
