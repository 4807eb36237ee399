/*
 * Shares one Timer, built with a daemon thread, through a static field.
 */
package ar.com.lorvabex.imageLoader;

import java.util.Timer;

class ExpirationTimer {
    static Timer instance = new Timer(true);
}
