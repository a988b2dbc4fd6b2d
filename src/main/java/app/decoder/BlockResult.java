package app.decoder;

/**
 * The outcome of one segment pass: finished when a field ended, with the segment read up to there.
 */
final class BlockResult {
    private final SegmentInfo segment;
    private final boolean finished;

    /**
     * No segment: only the finished flag is known, and getSegment returns null.
     */
    BlockResult(boolean finished) {
        this(null, finished);
    }

    BlockResult(SegmentInfo segment, boolean finished) {
        this.segment = segment;
        this.finished = finished;
    }

    boolean isFinished() {
        return finished;
    }

    SegmentInfo getSegment() {
        return segment;
    }
}
