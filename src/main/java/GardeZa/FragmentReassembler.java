package GardeZa;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Collects the packets of a TDS message that spans several packets and joins their data into one.
 */
class FragmentReassembler {
    private final ArrayList<Fragment> pending = new ArrayList<Fragment>();

    public boolean hasPending() {
        return !pending.isEmpty();
    }

    public void add(Fragment fragment) {
        pending.add(fragment);
    }

    /**
     * Joins the data of the collected packets, in order, under the header of the last one, which
     * marks the end of the message, and starts a new collection.
     *
     * @throws CodecException if no packet was collected or the packets are of different types.
     */
    public Fragment assemble() throws CodecException {
        try {
            if (pending.isEmpty())
                throw new CodecException(0, "No packets to assemble.");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Fragment last = pending.get(pending.size() - 1);
            for (Fragment f : pending) {
                if (f.header.type != last.header.type)
                    throw new CodecException(0, "The packets of one message differ in type.");
                if (f.data != null)
                    out.write(f.data, 0, f.data.length);
            }
            Fragment result = new Fragment();
            result.header = last.header;
            result.data = out.toByteArray();
            return result;
        } finally {
            pending.clear();
        }
    }
}
