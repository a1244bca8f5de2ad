/*
 * Subclasses FileProvider without adding any behavior of its own.
 */
package com.solvonex.memasik.util;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
