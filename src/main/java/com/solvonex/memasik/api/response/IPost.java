/*
 * Declares no methods, so implementing it adds only the type itself.
 */
package com.solvonex.memasik.api.response;

public interface IPost {
}
