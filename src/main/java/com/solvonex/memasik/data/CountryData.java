/*
 * Declares an empty class with no fields or methods.
 */
package com.solvonex.memasik.data;

public class CountryData {
}
