package yc.api;

/** Retrieve range data */
public interface RangeProvider {

    /** Query for range data */
    long[] queryRanges(String key, String id, String host, long id1, long id2, long time, boolean asc);
}
