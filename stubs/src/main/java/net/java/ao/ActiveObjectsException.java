package net.java.ao;

/* Stand-in (stubs/): Active Objects' unchecked exception, which activeobjects 0.8.2 lacks. */
public class ActiveObjectsException extends RuntimeException {
    public ActiveObjectsException(String message) {
        super(message);
    }

    public ActiveObjectsException(Throwable cause) {
        super(cause);
    }
}
