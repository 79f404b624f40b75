/*
 * Declares an empty abstract class with no fields or methods.
 */
package client.android.library.core.networks.http;

public abstract class HttpBaseN {
}
