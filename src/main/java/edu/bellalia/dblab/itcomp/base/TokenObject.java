/*
 * Declares an empty type with no fields or methods of its own.
 */
package edu.bellalia.dblab.itcomp.base;

public class TokenObject {
}
