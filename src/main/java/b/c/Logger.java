package b.c;

/**
 * Logger of the push client. The callers build their messages but hand none over; they only check
 * that a logger is present.
 */
public class Logger {
}
