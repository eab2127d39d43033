/*
 * A single shared SecureRandom. nextIndex(n) gives a value from 0 to n-1 and throws
 * IllegalArgumentException when n is 0 or less.
 */
package app.security;

import java.security.SecureRandom;

/**
 * The one random source of the keypad and its helpers.
 */
public class SecureRandomSource extends SecureRandom {

    public static final SecureRandomSource generator = new SecureRandomSource();

    public int nextIndex(int bound) {
        return nextInt(bound);
    }
}
