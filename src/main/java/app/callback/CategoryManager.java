/*
 * Keeps a client-side list of board categories in step with the server and sends category edits to
 * it. fetchAll opens one subscription: its first response fills the callback's list, and later
 * pushed responses are turned into added, updated and removed batches for the registered listener.
 * Both paths share categoryCache, so the same CallCategory object is handed out for a given id
 * until a DELETE drops it. rename, remove, shareWith and createCategory each send a one-off
 * request and report only success or error, without touching the cache. cleanup ends the
 * subscription and drops the listener.
 */
package app.callback;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import app.binder.client.LoggerProvider;
import app.binder.model.CallCategory;
import meeting.sdk.BinderSdk;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Help to manage board categories via server API
 */
public class CategoryManager implements ContentRepository {
  private final static String TAG = "x3";
  /**
   * SDK handle used for every request, for the object id sent with each request, and for
   * registering and removing the subscription callback.
   */
  private BinderSdk api = LoggerProvider.getInstance();
  /**
   * Keyed by category id; the position of each entry holds the last boards_count applied to it.
   */
  private Map<String, CallCategory> categoryCache = new HashMap<>();

  /**
   * Only one listener is held; a later addListener replaces the earlier one.
   */
  private ChangeListener listener;
  /**
   * Id of the live subscription, or null when there is none; unsubscribeCategories relies on it.
   */
  private String requestId;

  /**
   * The callback receives only the first response; every later push on the same subscription goes
   * to the listener instead.
   */
  @Override
  public void fetchAll(final Callback<List<CallCategory>> callback) {
    // cancel the old subscription first
    unsubscribeCategories();

    // subscribe the categories property
    ApiRequest req = new ApiRequest("RETRIEVE_LIST");
    // A fresh id per call, so pushes for an older subscription are not matched with this one.
    requestId = UUID.randomUUID().toString();
    // The response handler is registered under the id before the request carrying that id is
    // handed to setTransferListener.
    api.fetchBinder(requestId, new BinderSdk.BinderResponseCallback() {
      @Override
      public void onInitialResponse(ApiResponse resp, String eid) {
        handleCategoriesResponse2(resp, callback);
      }

      @Override
      public void onResponse(ApiResponse resp, String eid) {
        handleCategoriesUpdate2(resp);
      }
    });

    req.setRequestId(requestId);
    req.setObjectId(api.getServerUrl());
    req.setSubscribe(true);
    req.addParam("property", "categories");
    req.addParam("properties", Arrays.asList("boards_count"));
    Log.d(TAG, "subscribeCategories(), req={}", req);
    api.setTransferListener(req);
  }

  /**
   * Does nothing when no subscription is open, so it can be called repeatedly.
   */
  private void unsubscribeCategories() {
    if (!StringUtils.isEmpty(requestId)) {
      api.removeDeviceToken(requestId);
      requestId = null;
    }
  }

  /**
   * A null response returns without calling the callback at all, so the caller gets neither a
   * result nor an error.
   */
  private void handleCategoriesResponse2(ApiResponse resp, Callback<List<CallCategory>> callback) {
    if (resp == null) {
      Log.w(TAG, "handleCategoriesResponse(), no response content!");
      return;
    }

    if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
      List<CallCategory> entities = new ArrayList<>();
      ResponseData respData = resp.getData();
      // A successful response with no data or no categories list still completes, with an empty
      // list.
      if (respData != null) {
        List<ResponseData> categories = respData.getDataList("categories");
        if (categories != null) {
          for (ResponseData c : categories) {
            String id = c.getString("id");
            // The long count is cast to int, so a count beyond the int range wraps.
            int count = (int) c.getLong("boards_count");

            // A cached entry is returned as it is: if the cache holds "a" with position 3 and this
            // response reports 5, "a" still comes back with 3.
            CallCategory board = categoryCache.get(id);
            if (null == board) {
              board = new CallCategory();
              board.setId(id);
              board.setObjectId(api.getServerUrl());
              board.setPosition(count);
              categoryCache.put(id, board);
            }

            entities.add(board);
          }
        }
      }

      if (callback != null) {
        callback.onCompleted(entities);
      }

    } else if (callback != null) {
      callback.onError(resp.getErrorCode(), resp.getErrorMessage());
    }
  }

  /**
   * Non-success and null responses are dropped without notifying anyone.
   */
  private void handleCategoriesUpdate2(ApiResponse resp) {
    if (resp == null) {
      Log.w(TAG, "handleCategoriesUpdate(), no response content!");
      return;
    }

    if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
      List<CallCategory> updated = new ArrayList<>();
      List<CallCategory> created = new ArrayList<>();
      List<CallCategory> removed = new ArrayList<>();
      ResponseData respData = resp.getData();
      if (respData != null) {
        List<ResponseData> categories = respData.getDataList("categories");
        if (categories != null) {
          for (ResponseData c : categories) {
            String id = c.getString("id");
            int count = (int) c.getLong("boards_count");
            String op = c.getString("operation");

            // An ADD for an id already cached reuses that object with its old position, yet still
            // reports it as created.
            if ("ADD".equals(op)) {
              CallCategory board = categoryCache.get(id);
              if (null == board) {
                board = new CallCategory();
                board.setId(id);
                board.setObjectId(api.getServerUrl());
                board.setPosition(count);
                categoryCache.put(id, board);
              }

              created.add(board);

            } else if ("UPDATE".equals(op)) {
              CallCategory board = categoryCache.get(id);
              if (null != board) {
                board.setPosition(count);
                updated.add(board);
              }
            } else if ("DELETE".equals(op)) {
              CallCategory board = categoryCache.remove(id);
              if (null != board) {
                removed.add(board);
              }
            }
          }
        }
      }

      // Listener calls go in the order added, updated, removed, and an empty batch is skipped.
      if (listener != null) {
        if (!created.isEmpty()) {
          listener.onAdded(created);
        }
        if (!updated.isEmpty()) {
          listener.onUpdated(updated);
        }
        if (!removed.isEmpty()) {
          listener.onRemoved(removed);
        }

      }
    }
  }

  @Override
  public void rename(@NonNull CallCategory entity, String name, final Callback<Void> callback) {
    if (entity == null) {
      throw new IllegalArgumentException("<category> must not be null!");
    }

    if (StringUtils.isEmpty(name)) {
      throw new IllegalArgumentException("<name> must not be null!");
    }

    ApiRequest req = new ApiRequest("UPDATE_CATEGORY");
    req.setRequestId(UUID.randomUUID().toString());
    // The category is the request target here, while remove sends its id as the category_id
    // parameter.
    req.setTargetId(entity.getId());
    req.setObjectId(api.getServerUrl());
    req.addParam("category_name", name);
    Log.d(TAG, "updateCategory(), req={}", req);

    api.createBinder(req, new BinderSdk.ResponseCallback() {
      @Override
      public void onResponse(ApiResponse resp, String requestId) {
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
          if (callback != null) {
            // Success carries no value, so the callback always gets null.
            callback.onCompleted(null);
          }
        } else if (callback != null) {
          callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
      }
    });
  }


  /**
   * The cache is not changed locally; only a DELETE push through the subscription removes the
   * entry.
   */
  @Override
  public void remove(@NonNull CallCategory entity, final Callback<Void> callback) {
    if (entity == null) {
      throw new IllegalArgumentException("<category> must not be null!");
    }

    ApiRequest req = new ApiRequest("DELETE_CATEGORY");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(api.getServerUrl());
    req.addParam("category_id", entity.getId());
    Log.d(TAG, "deleteCategory(), req={}", req);

    api.createBinder(req, new BinderSdk.ResponseCallback() {
      @Override
      public void onResponse(ApiResponse resp, String requestId) {
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
          if (callback != null) {
            callback.onCompleted(null);
          }
        } else if (callback != null) {
          callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
      }
    });
  }

  /**
   * The board is the request target and the category goes in as a parameter.
   */
  @Override
  public void shareWith(UserBinder entity, CallCategory category, final Callback<Void> callback) {
    if (entity == null || category == null) {
      throw new IllegalArgumentException("<binder> or <category> must not be null!");
    }

    ApiRequest req = new ApiRequest("ASSIGN_BOARD_TO_CATEGORY");
    req.setRequestId(UUID.randomUUID().toString());
    req.setTargetId(entity.getId());
    req.setObjectId(api.getServerUrl());
    req.addParam("category_id", category.getId());
    Log.d(TAG, "assignToCategory(), req={}", req);

    api.createBinder(req, new BinderSdk.ResponseCallback() {
      @Override
      public void onResponse(ApiResponse resp, String requestId) {
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
          if (callback != null) {
            callback.onCompleted(null);
          }
        } else if (callback != null) {
          callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
      }
    });
  }

  /**
   * Sends CREATE_CATEGORY with the given category name. It yields a category carrying only the
   * server-assigned id and object id.
   */
  @Override
  public void createCategory(@NonNull String name, final Callback<CallCategory> callback) {
    if (StringUtils.isEmpty(name)) {
      throw new IllegalArgumentException("<name> must not be null!");
    }

    ApiRequest req = new ApiRequest("CREATE_CATEGORY");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(api.getServerUrl());
    req.addParam("category_name", name);
    Log.d(TAG, "createCategory(), req={}", req);

    api.createBinder(req, new BinderSdk.ResponseCallback() {
      @Override
      public void onResponse(ApiResponse resp, String requestId) {
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
          // If a successful response has no data, the callback completes with null instead of a
          // category.
          CallCategory category = null;
          ResponseData respData = resp.getData();
          if (respData != null) {
            String id = respData.getString("category_id");
            // The new category is not put into categoryCache, so a later ADD push creates its own
            // object for the same id.
            category = new CallCategory();
            category.setId(id);
            category.setObjectId(api.getServerUrl());
          }

          if (callback != null) {
            callback.onCompleted(category);
          }
        } else if (callback != null) {
          callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
      }
    });
  }

  /**
   * Passing null stops update notifications without ending the subscription.
   */
  @Override
  public void addListener(ChangeListener listener) {
    this.listener = listener;
  }

  /**
   * After cleanup a new fetchAll can open a fresh subscription; the cache is kept as it is.
   */
  @Override
  public void cleanup() {
    unsubscribeCategories();
    listener = null;
  }
}
