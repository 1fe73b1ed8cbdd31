/**
 * Growable array of objects used by ItemMenu. It starts with 25 slots and grows by growStep (10)
 * when full, and it offers append, clear, indexed get and replacement of slot 0.
 */
final class ObjectList {
    private Object[] items;
    private int count;
    private int growStep;

    private ObjectList(ItemMenu owner, int capacity) {
        this.items = new Object[25];
        this.growStep = 10;
    }

    ObjectList(ItemMenu owner) {
        this(owner, 25);
    }

    public final int size() {
        return this.count;
    }

    public final void add(Object item) {
        int needed = this.count + 1;
        int length = this.items.length;
        // Growth adds growStep, or doubles the length when growStep is not positive, but never
        // gives fewer slots than needed; for example, 25 full slots become 35.
        if (needed > length) {
            Object[] old = this.items;
            int newLength;
            if (this.growStep > 0) {
                newLength = length + this.growStep;
            } else {
                newLength = length << 1;
            }

            if (newLength < needed) {
                newLength = needed;
            }

            this.items = new Object[newLength];
            System.arraycopy(old, 0, this.items, 0, this.count);
        }

        this.items[this.count++] = item;
    }

    /**
     * Replaces element 0 without changing count, and needs at least one element.
     */
    public final void setFirst(Object item, int index) {
        if (this.count <= 0) {
            throw new ArrayIndexOutOfBoundsException(0 + " >= " + this.count);
        } else {
            this.items[0] = item;
        }
    }

    public final void clear() {
        // Nulling the used slots drops the references held by the backing array.
        for(int i = 0; i < this.count; ++i) {
            this.items[i] = null;
        }

        this.count = 0;
    }

    public final Object get(int index) {
        if (index >= this.count) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + this.count);
        } else {
            return this.items[index];
        }
    }
}
