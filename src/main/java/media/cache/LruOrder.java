/*
 * Keeps objects in recency order in a list, eldest at index 0 and newest at the end, matching them
 * with equals. add removes an equal element before appending, so elements added only through add
 * appear once. contains and remove scan the list, so each operation takes linear time.
 */
package media.cache;

import java.util.LinkedList;
import java.util.List;

class LruOrder {
    private List order;

    public LruOrder() {
        this(new LinkedList());
    }

    public LruOrder(List order) {
        this.order = order;
    }

    public void add(Object element) {
        if (order.contains(element)) {
            order.remove(element);
        }
        order.add(element);
    }

    public List snapshot() {
        return new LinkedList(order);
    }

    public boolean isEmpty() {
        return order.isEmpty();
    }

    public void remove(Object element) {
        order.remove(element);
    }

    /**
     * Throws IndexOutOfBoundsException when the list is empty.
     */
    public Object removeEldest() {
        return order.remove(0);
    }

    public void moveToEnd(Object element) {
        if (order.contains(element)) {
            order.remove(element);
            order.add(element);
        }
    }

    @Override
    public String toString() {
        return "LruOrder{" +
                "order=" + order +
                '}';
    }
}
