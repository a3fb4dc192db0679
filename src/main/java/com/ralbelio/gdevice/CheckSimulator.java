/*
 * Declares an empty public class with no fields or methods.
 */
package com.ralbelio.gdevice;

public class CheckSimulator {
}
