/*
 * Abstract class with no members, so it cannot be instantiated.
 */
package com.ralsaria.pflotsh.library_a;

public abstract class EmptyBase {
}
