/*
 * Looks up a contact entity by its sequence number by requesting the org's completed items
 * asynchronously and blocking the caller until they arrive or a short timeout passes. It then
 * scans the list linearly for a match.
 */
package app.util;

import app.binder.model.BinderEntity;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import app.callback.RoutingChannelInteractor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class ContactLookup {
    public static BinderEntity findContactById(long uid) {
        final RoutingChannelInteractor vm = new RoutingChannelInteractor();
        // Watching must start before loadCompletedItems is asked for items.
        vm.watchItems(ProfileInteractorImpl.getInstance().getOrgId(), null);

        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<List<BinderEntity>> resultRef = new AtomicReference<>();
        vm.loadCompletedItems(new Callback<List<BinderEntity>>() {
            @Override
            public void onCompleted(List<BinderEntity> entities) {
                resultRef.set(entities);
                latch.countDown();
            }

            @Override
            public void onError(int errorCode, String message) {
                resultRef.set(new ArrayList<BinderEntity>());
                latch.countDown();
            }
        });
        // wait briefly for the asynchronous result
        try {
            // If the timeout expires first, resultRef is still null and the method returns null.
            // An error callback sets an empty list, which also yields null.
            latch.await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        List<BinderEntity> entities = resultRef.get();
        if (entities != null) {
            for (BinderEntity entity : entities) {
                // The first entity whose sequence equals uid wins; later duplicates are ignored.
                if (entity.getSequence() == uid) {
                    return entity;
                }
            }
        }

        return null;
    }
}
