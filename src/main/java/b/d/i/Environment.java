package b.d.i;

/**
 * Environment the device registers for on the push server.
 */
public enum Environment {
    development,
    production
}
