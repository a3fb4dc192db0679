/*
 * Declares an empty class with no members or behavior.
 */
package com.ralbelio.gdevice;

public class ScreenFit {
}
