package com.atlassian.streams.api.common;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/* Stand-in for Activity Streams' Either (stubs/): a left value (by custom the failure) or a right value. Each projection
   is iterable: it yields its value if the Either is on its side, else nothing. */
public final class Either<L, R> {
    private final L left;
    private final R right;
    private final boolean isRight;

    private Either(L left, R right, boolean isRight) {
        this.left = left;
        this.right = right;
        this.isRight = isRight;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(value, null, false);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>(null, value, true);
    }

    public boolean isLeft() {
        return !isRight;
    }

    public boolean isRight() {
        return isRight;
    }

    public Projection<L> left() {
        return new Projection<>(left, !isRight);
    }

    public Projection<R> right() {
        return new Projection<>(right, isRight);
    }

    public static final class Projection<T> implements Iterable<T> {
        private final T value;
        private final boolean defined;

        private Projection(T value, boolean defined) {
            this.value = value;
            this.defined = defined;
        }

        public boolean isDefined() {
            return defined;
        }

        public T get() {
            if (!defined) {
                throw new NoSuchElementException("projection of the other side");
            }
            return value;
        }

        @Override
        public Iterator<T> iterator() {
            return defined ? Collections.singletonList(value).iterator() : Collections.<T>emptyIterator();
        }
    }
}
