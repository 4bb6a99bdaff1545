/*
 * Stand-in for the Facebook SDK (a sign-in service), not rebuilt. The stand-in's sign-in never
 * fails, so nothing throws it.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
}
