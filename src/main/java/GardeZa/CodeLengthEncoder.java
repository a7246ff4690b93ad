/*
 * Run-length encodes the inherited tree array of code lengths into a symbol stream in which 16
 * repeats the previous length and 17 and 18 stand for short and long zero runs, each carrying
 * extra bits. encodeRuns must run first to fill codes, extraValues, extraBits and count.
 * countCodes then adds the symbols to another tree's frequencies, and writeCodes emits them
 * through that tree along with their extra bits.
 */
package GardeZa;

class CodeLengthEncoder extends BaseExtension {
    byte[] codes;
    int[] extraValues;
    int[] extraBits;
    int count = 0;

    public CodeLengthEncoder(int size, int maxLength){
        super(size, maxLength);
        this.count = 0;
    }

    private int countRun(int value, int first, int max){
        int ans = 0;
        while(first < tree.length && ans < max && tree[first++] == value){
            ans++;
        }
        return ans;
    }

    public void encodeRuns(){
        int i = 0;
        codes = new byte[tree.length];
        extraValues = new int[tree.length];
        extraBits = new int[tree.length];

        while(i < codes.length){
            if(tree[i] == 0){
                int runCount = 1 + countRun(0, i+1, 0x89);
                // A zero run that reaches the end of tree is dropped rather than encoded, but a
                // single 0 is still written if nothing was emitted yet.
                if(i + runCount == codes.length){
                    if(count == 0) codes[count++] = 0;
                    return;
                }

                if(runCount >= 11){
                    extraBits[count] = 7;
                    extraValues[count] = runCount - 11;
                    codes[count++] = 18;
                    i += runCount;
                } else if(runCount >= 3){
                    extraBits[count] = 3;
                    extraValues[count] = runCount - 3;
                    codes[count++] = 17;
                    i += runCount;
                } else {
                    codes[count++] = 0;
                    i++;
                }
            }
            else {
                int runCount = 1 + countRun(tree[i], i+1, 6);
                codes[count++] = tree[i];
                i++;
                // Example: lengths 5,5,5,5,5 give runCount 5, so 5 is written, then 16 with extra
                // value 1, and i skips the other four.
                if(runCount >= 4){
                    extraValues[count] = (byte) (runCount - 4);
                    extraBits[count] = 2;
                    codes[count++] = 16;
                    i += runCount - 1;
                }
            }
        }
    }

    public void writeCodes(BitOutputBuffer output, BaseExtension lengthTree){
        lengthTree.begin(output);
        for(int i=0; i<this.count; i++){
            lengthTree.writeCode(codes[i]);
            if(codes[i] > 15){
                output.writeBits(extraValues[i], extraBits[i]);
            }
        }
    }

    public void countCodes(BaseExtension tree){
        for(int i = 0; i<this.count; i++){
            tree.DoFrequencies[codes[i]]++;
        }
    }
}
