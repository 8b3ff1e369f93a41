/*
 * Describes an item to display: an owner and an int kind fixed at creation, plus public page
 * index, page count and payload that can be changed later. The static factories all build through
 * create, filling unused parts with zero or null.
 */
package app.payload;

/**
 * 显示封套
 */
public class Envelope {
    private Object owner;
    private int kind;
    public int pageIndex;
    public int pageCount;
    public Object payload;

    /**
     * Private, so every instance comes from create and gets its paging and payload fields set in
     * one place.
     */
    private Envelope(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    public static Envelope create(Object owner, int kind, int pageIndex, int pageCount, Object payload) {
        Envelope envelope = new Envelope(owner, kind);
        envelope.pageIndex = pageIndex;
        envelope.pageCount = pageCount;
        envelope.payload = payload;
        return envelope;
    }

    public static Envelope createSimple(Object owner, int kind) {
        // Chains through createWithPayload, ending up with null payload and page index and count
        // of zero.
        return createWithPayload(owner, kind, null);
    }

    public static Envelope createPaged(Object owner, int kind, int pageIndex, int pageCount) {
        return create(owner, kind, pageIndex, pageCount, null);
    }

    public static Envelope createWithPayload(Object owner, int kind, Object payload) {
        // Page index and count are both zero here, so zero pages marks a payload that is not
        // paged.
        return create(owner, kind, 0, 0, payload);
    }

    /**
     * 获得类型值
     */
    public int getKind() {
        return this.kind;
    }

    /**
     * 获取拥有者
     */
    public Object getOwner() {
        return this.owner;
    }
}
