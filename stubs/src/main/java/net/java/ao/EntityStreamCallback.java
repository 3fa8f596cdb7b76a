package net.java.ao;

/* Stand-in (stubs/): Active Objects' callback for streamed rows, which activeobjects 0.8.2 lacks. */
public interface EntityStreamCallback<T, K> {
    void onRowRead(T t);
}
