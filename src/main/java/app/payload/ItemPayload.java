/*
 * Wraps a list or view item with an int type and optional tag, both fixed at construction, plus
 * mutable data and an extras Bundle. The extras start null until setExtras is called, and three
 * getters return that same Bundle under different names.
 */
package app.payload;

import android.os.Bundle;

/**
 * 元素封装类
 */
public class ItemPayload {
    private Object tag;
    private int type;
    private Bundle extras;
    private Object data;

    public ItemPayload(int type) {
        this(null, type);
    }

    public ItemPayload(Object tag, int type) {
        this.tag = tag;
        this.type = type;
    }

    /**
     * 获取额外对象
     */
    public Bundle getExtras() {
        return this.extras;
    }

    /** The extras, as the event routers name them. */
    public Bundle getParams() {
        // Same Bundle as getExtras and getExtraData; a change made through any one is visible
        // through the others.
        return this.extras;
    }

    public Bundle getExtraData() {
        return this.extras;
    }

    /**
     * 获得元素的类型值
     */
    public int getType() {
        return this.type;
    }

    /**
     * 获取标签
     */
    public Object getTag() {
        return this.tag;
    }

    /**
     * 获取数据
     */
    public Object getData() {
        return this.data;
    }

    /**
     * 设置额外值
     */
    public void setExtras(Bundle data) {
        this.extras = data;
    }

    /**
     * 设置数据
     */
    public void setData(Object data) {
        this.data = data;
    }
}
