/*
 * Declares an empty type with no fields or methods.
 */
package eu.beltavel.globechallenge;

public class Country {
}
