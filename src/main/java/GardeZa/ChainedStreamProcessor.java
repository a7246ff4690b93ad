/*
 * Runs two ValueStreamListener stages in order as a single listener. onBegin gives each stage
 * fresh metadata whose input columns are the previous stage's output columns, if that stage set
 * any. It then reports the last output columns that were set back to the caller. onEnd passes the
 * caller's metadata to each stage unchanged.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.List;

class ChainedStreamProcessor implements ValueStreamListener {
    private List<ValueStreamListener> processors = new ArrayList<>();

    public ChainedStreamProcessor(ValueStreamListener first, ValueStreamListener second) {
        this.processors.add(first);
        this.processors.add(second);
    }

    @Override
    public void onBegin(StreamMetadata metadata) throws Exception {
        if (this.processors != null) {
            Column[] columns = null;
            StreamMetadata current = new StreamMetadata(metadata.source, metadata.columns);

            for (ValueStreamListener processor : this.processors) {
                processor.onBegin(current);
                // A stage that leaves outputColumns null passes its input columns through to the
                // next stage. The caller receives null if no stage set outputs.
                if (current.outputColumns != null) {
                    columns = current.outputColumns;
                    current = new StreamMetadata(metadata.source, columns);
                } else {
                    current = new StreamMetadata(metadata.source, current.columns);
                }
            }

            metadata.outputColumns = columns;
        }

    }

    @Override
    public void onEnd(StreamMetadata metadata) throws Exception {
        if (this.processors != null) {
            for (ValueStreamListener processor : this.processors) {
                processor.onEnd(metadata);
            }
        }

    }
}
