package app.binder.model;

import com.belrazo.binder.model.entity.NestedEntity;

/**
 * A bot (agent) entity; its requests go to its own server.
 */
public class BotVariant extends NestedEntity {

    public String getServerUrl() {
        return getString2("server_url");
    }
}
