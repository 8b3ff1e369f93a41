/*
 * Persists per-user chat sort orders as a single JSON map from user id to UserOrders in
 * sort_order.json under the app cache directory. Every read parses the whole file. Every change
 * reads the map, modifies it and rewrites the whole file. A missing or unreadable file counts as
 * an empty map.
 */
package app.deeplink;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import core.AppContext;
import com.google.gson.reflect.TypeToken;

import com.belrazo.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class SortOrderStore {
    /**
     * Store orders.
     */
    private static void writeOrders(Map<String, UserOrders> orders) {
        // Serializes the full map and replaces the file's contents. I/O errors are printed and
        // swallowed, so callers cannot tell whether the save happened.
        Gson mapper = new GsonBuilder().create();

        FileWriter writer = null;
        try {
            File cacheFile = new File(AppContext.getInstance().getApplication().getCacheDir(),
                    "sort_order.json");
            if (!cacheFile.exists()) {
                cacheFile.createNewFile();
            }

            String content = mapper.toJson(orders);
            writer = new FileWriter(cacheFile);
            writer.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * An empty id is logged and gives null. An unknown user also gives null.
     */
    public static UserOrders getUserOrder(@NonNull String userId) {
        if (TextUtils.isEmpty(userId)) {
            Log.e("SortOrderPersistentUtils", "getUserOrder: invalid user id!");
            return null;
        }

        Map<String, UserOrders> orderMap = readOrders();
        if (orderMap != null) {
            return orderMap.get(userId);
        }

        return null;
    }

    /**
     * Read orders.
     *
     * @return orders by user id, empty if none are stored
     */
    @NonNull
    private static Map<String, UserOrders> readOrders() {
        File cacheFile = new File(AppContext.getInstance().getApplication().getCacheDir(), "sort_order.json");
        Map<String, UserOrders> usersOrders = null;
        if (cacheFile.exists()) {
            Gson mapper = new GsonBuilder().create();
            try (FileReader reader = new FileReader(cacheFile)) {
                Type type = new TypeToken<Map<String, UserOrders>>() {}.getType();
                usersOrders = mapper.fromJson(reader, type);
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
            }
        }

        // An absent file, an I/O error or malformed JSON all yield an empty map, so the next write
        // replaces the unreadable file.
        if (usersOrders == null) {
            usersOrders = new HashMap<>();
        }

        return usersOrders;
    }

    /**
     * Unlike getUserOrder, an empty id throws here.
     */
    public static void removeUserOrder(@NonNull String userId) {
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("Invalid user id");
        }

        Map<String, UserOrders> orderMap = readOrders();
        boolean removed = (orderMap != null && orderMap.remove(userId) != null);
        Log.d("SortOrderPersistentUtils", "removeUserOrder: removed={}", removed);

        // The file is rewritten only when an entry was actually removed.
        if (removed) {
            writeOrders(orderMap);
        }
    }

    /**
     * Throws on an empty user or chat id. Otherwise it creates the user's UserOrders if none
     * exists, records the order under the chat id and rewrites the whole file.
     */
    public static void setUserOrder(@NonNull String userId, @NonNull String chatId,
                                    UserOrders.SortOrder order) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(chatId)) {
            throw new IllegalArgumentException("Invalid user id or binder id");
        }

        Map<String, UserOrders> orderMap = readOrders();
        UserOrders userOrders = orderMap.get(userId);
        if (userOrders == null) {
            userOrders = new UserOrders();
            orderMap.put(userId, userOrders);
        }
        userOrders.addOrder(chatId, order);
        writeOrders(orderMap);
    }

    /**
     * load and save only delegate to getUserOrder and setUserOrder.
     */
    public static UserOrders load(@NonNull String userId) {
        return getUserOrder(userId);
    }

    public static void save(@NonNull String userId, @NonNull String chatId, UserOrders.SortOrder order) {
        setUserOrder(userId, chatId, order);
    }
}
