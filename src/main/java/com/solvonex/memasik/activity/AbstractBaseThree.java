/*
 * Declares an empty abstract class with no fields, constructors or methods of its own.
 */
package com.solvonex.memasik.activity;

public abstract class AbstractBaseThree {
}
