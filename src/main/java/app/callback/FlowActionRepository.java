/*
 * Declares asynchronous flow operations that report through Callback, plus a synchronous offset
 * lookup.
 */
package app.callback;

public interface FlowActionRepository {
    long getOffset(int who, String token, long differenceNs);

    void setFlowMarked(String filtersJson, boolean enable, Callback<Void> callback);

    void deleteFlow(String paramServerId, Callback<Void> callback);

    void fetchFlows(Callback<Void> callback);
}
