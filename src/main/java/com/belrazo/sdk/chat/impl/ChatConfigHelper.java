/*
 * Chooses which map provider and page factory the app uses, and installs them into the global
 * AppContext and PageFactoryProvider.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.ui.page.DefaultPageFactory;
import com.belrazo.binder.ui.page.PageFactoryProvider;
import com.belrazo.sdk.chat.controller.ChatConfig;

import core.AppContext;
import app.core.MapProvider;

import location.DefaultLocationServiceFactory;

public class ChatConfigHelper {

    public void setMapType(ChatConfig.MapType mapType) {
        // A null mapType throws NullPointerException from the switch. Every value except
        // TENCENT_MAP takes the default branch.
        switch (mapType) {
            case TENCENT_MAP:
                try {
                    // Both classes are loaded by name through reflection, so this code compiles
                    // without them. Any exception stops the remaining steps. The map provider
                    // stays installed if only the page factory step fails, and no default is put
                    // in its place.
                    Class<?> locationFactoryClz = Class.forName("com.belrazo.binder.ui.location.tencent.map.LocationServiceFactoryImpl");
                    Class<?> pageFactoryClz = Class.forName("com.belrazo.binder.ui.location.tencent.map.PageContainerFactoryImpl");
                    MapProvider locationFactory = (MapProvider) locationFactoryClz.newInstance();
                    AppContext.getInstance().setMapProvider(locationFactory);
                    DefaultPageFactory pageFactory = (DefaultPageFactory) pageFactoryClz.newInstance();
                    PageFactoryProvider.setFactory(pageFactory);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            default:
                AppContext.getInstance().setMapProvider(new DefaultLocationServiceFactory());
                PageFactoryProvider.setFactory(new DefaultPageFactory());
                break;
        }
    }

}
